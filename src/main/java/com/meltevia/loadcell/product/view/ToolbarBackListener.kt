package com.meltevia.loadcell.product.view

import android.view.View

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Utils.EventLogger

import java.util.HashMap

/**
 * When the toolbar back button is pressed, the work runs on the UI thread. It logs a
 * PRODUCTS_BACK_PRESSED event, cancels the fragment's countdown and replaces the screen with
 * OtpPhoneFragment.
 */
internal class ToolbarBackListener(private val fragment: ProductListFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.activity!!.runOnUiThread {
            EventLogger.addEvent(fragment.context!!, Event.PRODUCTS_BACK_PRESSED, HashMap())
            // If the timer is null, the !! throws, and the fragment replacement below never runs.
            fragment.countDownTimer!!.cancel()
            (fragment.activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        }
    }
}
