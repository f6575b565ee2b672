// Stand-in for anko-commons' doAsync (not served by the registry): only the members this app calls.
package org.jetbrains.anko

import java.util.concurrent.Executors

/** The receiver of a [doAsync] block; the block reaches its caller's members through the outer scope. */
class AnkoAsyncContext<T>

private val executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }

/** Runs [task] on a background thread; an exception thrown by it is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext<T>()
    executor.execute {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
