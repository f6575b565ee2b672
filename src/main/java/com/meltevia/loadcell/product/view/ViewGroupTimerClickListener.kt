/*
 * Restarts the fragment's inactivity countdown from its full length whenever the view group is
 * tapped; countDownTimer must already be set or the !! throws.
 */
package com.meltevia.loadcell.product.view

import android.util.Log
import android.view.View

internal class ViewGroupTimerClickListener(private val adapter: ProductListFragment.ProductAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        Log.d("ViewGroup", "restart timer")
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
    }
}
