/*
 * Handles the cancel button of the timed-out panel that UpiQrErrorRunnable sets up. It stops the
 * fragment's timers, logs analytics events, then swaps in OtpPhoneFragment and hides the error
 * overlay. Its body matches StatusErrorCancelListener apart from the runnable type it holds.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Utils.EventLogger

internal class UpiQrErrorCancelListener(private val runnable: UpiQrErrorRunnable) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Stopping timers first halts the vipTimer that the runnable started, before the screen is
        // replaced.
        runnable.fragment.cancelTimers()
        // This event is logged on every cancel, in addition to the app-specific event chosen
        // below.
        EventLogger.addEvent(runnable.fragment.context!!, Event.PAYTM_VIP_CANCEL_PRESSED, HashMap())

        if (runnable.fragment.sp.getString("payment_selected") == "googlepay") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.GOOGLE_VIP_CANCEL_PRESSED,
                HashMap()
            )
        } else if (runnable.fragment.sp.getString("payment_selected") == "bhim") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.BHIM_VIP_CANCEL_PRESSED,
                HashMap()
            )
        } else if (runnable.fragment.sp.getString("payment_selected") == "whatsapp") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.WHATAPP_VIP_CANCEL_PRESSED,
                HashMap()
            )
        } else if (runnable.fragment.sp.getString("payment_selected") == "truecaller") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.TRUECALLER_VIP_CANCEL_PRESSED,
                HashMap()
            )
        } else {
            // Any payment_selected value not matched above, including an unrecognised one, logs
            // the PhonePe event.
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.PHONEPE_VIP_CANCEL_PRESSED,
                HashMap()
            )
        }

        (runnable.fragment.activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        (runnable.fragment.activity!! as MainActivity).hideError()
    }

}
