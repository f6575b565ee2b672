package com.meltevia.loadcell

import android.graphics.Bitmap
import android.graphics.Canvas
import com.meltevia.standin.MachineStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the machine stand-in and the app, runs it in real time for
 * -Dstart.seconds, and prints each screen it shows (fragment and visible texts) with a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppHarness() {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        MachineStandIn.start()
        launch(System.getProperty("start.imei"))
        var shown = ""
        var count = 0
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            runFor(250)
            val name = if (view(R.id.error_container).isShown) "error screen" else screen()?.javaClass?.simpleName ?: "-"
            val now = name + texts()
            if (now != shown) {
                shown = now
                count++
                println("SCREEN $count: $name | ${texts().joinToString(" | ")}")
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(out, "screen-$count.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        MachineStandIn.stop()
    }
}
