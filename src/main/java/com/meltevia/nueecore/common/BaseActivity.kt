package com.meltevia.nueecore.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.meltevia.nueecore.R
import com.meltevia.nueecore.callbacks.FragmentCallbacks

/**
 * The activity every screen lives in: the layout comes from setLayoutId(), which runs before the
 * content is set, then initVariables(). Fragments are shown in R.id.fragment_container, which sits
 * inside R.id.container.
 */
abstract class BaseActivity : AppCompatActivity(), FragmentCallbacks {

    abstract fun setLayoutId(): Int
    abstract fun initVariables()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        initVariables()
    }

    override fun fragmentAdd(fragment: Fragment) {
        commit { add(R.id.fragment_container, fragment) }
    }

    override fun fragmentReplace(fragment: Fragment) {
        commit { replace(R.id.fragment_container, fragment) }
    }

    // Screens ask for the next one from network callbacks and timers too, and after the state
    // may have been saved, so the transaction always runs on the main thread and allows that.
    private fun commit(change: android.support.v4.app.FragmentTransaction.() -> Unit) {
        runOnUiThread {
            if (!isFinishing && !supportFragmentManager.isDestroyed) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.change()
                transaction.commitAllowingStateLoss()
            }
        }
    }
}
