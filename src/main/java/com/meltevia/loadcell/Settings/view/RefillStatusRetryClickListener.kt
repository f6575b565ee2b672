/*
 * Try-again handler that cancels the pending countdown so it won't also fire, then hides the error
 * panel and opens the quantity page.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View

import com.meltevia.loadcell.MainActivity

class RefillStatusRetryClickListener(private val outer: RefillStatusErrorRunnable): View.OnClickListener {
    override fun onClick(v: View?) {
        outer.fragment.errorTimer!!.cancel()
        (outer.fragment.activity!! as MainActivity).hideError()
        outer.fragment.setQuantityPage()
    }

}
