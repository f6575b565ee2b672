/*
 * Handles the dialog's Yes button, which abandons the card payment: it hides navigation, stops the
 * fragment's timers, logs a back-press and then a cancellation event, and swaps in the payment
 * list.
 */
package com.meltevia.loadcell.Payment.view

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener

class CardFragmentCancelPositiveListener(val parent: CardFragmentInitVariablesClick): FancyAlertDialogListener {
    override fun OnClick() {

        try {
            val fragment = parent.fragment
            fragment.hideNavigation()
            fragment.cancelTimers()
            // Both events are sent with empty parameter maps, back press first.
            EventLogger.addEvent(
                fragment.context!!,
                Event.JUSPAY_BACK_PRESSED,
                HashMap<String, String>()
            )
            EventLogger.addEvent(
                fragment.context!!,
                Event.JUSPAY_TRANSACTION_CANCELLED,
                HashMap<String, String>()
            )
            (fragment.activity!! as MainActivity).fragmentReplace(PaymentList())
        } catch (e: Exception) {
            // Any failure, such as a null context or activity once the fragment is detached, is
            // only printed, and the payment list is not shown.
            e.printStackTrace()
        }
    }
}
