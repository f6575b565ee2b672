/*
 * Handles the proceed button of the timed-out payment screen that StatusErrorRunnable sets up. It
 * stops the fragment's timers, logs one proceed event for the chosen payment app, and marks the
 * session as having proceeded. It then opens PickProductFragment and hides the error overlay. All
 * of this state is read and written through the fragment's sp store.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.product.view.PickProductFragment

internal class StatusErrorProceedListener(private val runnable: StatusErrorRunnable) :
    View.OnClickListener {
    override fun onClick(view: View) {
        runnable.fragment.cancelTimers()

        // Only one event is logged here, picked by the stored payment_selected value, and any
        // other value falls through to PhonePe. Unlike cancel, no generic event is added.
        if (runnable.fragment.sp.getString("payment_selected") == "googlepay") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.GOOGLE_VIP_PROCEED_PRESSED,
                HashMap()
            )
        } else if (runnable.fragment.sp.getString("payment_selected") == "bhim") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.BHIM_VIP_PROCEED_PRESSED,
                HashMap()
            )
        } else if (runnable.fragment.sp.getString("payment_selected") == "whatsapp") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.WHATAPP_VIP_PROCEED_PRESSED,
                HashMap()
            )
        } else if (runnable.fragment.sp.getString("payment_selected") == "truecaller") {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.TRUECALLER_VIP_PROCEED_PRESSED,
                HashMap()
            )
        } else {
            EventLogger.addEvent(
                runnable.fragment.context!!,
                Event.PHONEPE_VIP_PROCEED_PRESSED,
                HashMap()
            )
        }


        // The flag key is built per session: a session_id of abc gives the key abc_vip_proceed, so
        // each session id gets its own flag.
        runnable.fragment.sp.addBoolean(
            runnable.fragment.sp.getString("session_id") + "_vip_proceed",
            true
        )

        (runnable.fragment.activity!! as MainActivity).fragmentReplace(PickProductFragment())
        (runnable.fragment.activity!! as MainActivity).hideError()
    }

}
