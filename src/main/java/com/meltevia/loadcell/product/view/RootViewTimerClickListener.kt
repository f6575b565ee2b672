/*
 * Restarts the fragment's inactivity countdown from its full length whenever the root view is
 * tapped; countDownTimer must already be set or the !! throws.
 */
package com.meltevia.loadcell.product.view

import android.util.Log
import android.view.View

internal class RootViewTimerClickListener(private val adapter: ProductListFragment.ProductAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        Log.d("rootview", "restart timer")
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
    }
}
