/*
 * Click handler for the VIP panel's cancel button, set up by the payment result task: it stops the
 * fragment's timers, logs the VIP-cancel event, sends the user to the phone OTP screen and hides
 * the error view.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Utils.EventLogger

class CardFragmentVipCancelClick(val parent: CardFragmentPaymentSuccessTask): View.OnClickListener {

    override fun onClick(v: View?) {
        val fragment = parent.fragment

        fragment.cancelTimers()
        EventLogger.addEvent(
            fragment.context!!,
            Event.JUSPAY_VIP_CANCELLED_PRESSED,
            HashMap<String, String>()
        )
        (fragment.activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        (fragment.activity!! as MainActivity).hideError()
    }
}
