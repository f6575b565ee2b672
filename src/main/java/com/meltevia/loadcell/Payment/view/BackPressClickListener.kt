/*
 * Handles the back button on the payment screen, using the state of the PaymentList it was built
 * with. If the ola_web WebView is showing, a non-cancellable FancyAlertDialog asks for
 * confirmation. Confirming stops the payment timers, logs OLA_LINK_CANCELLED and loads a fresh
 * PaymentList. Declining only calls hideNavigation. Otherwise it logs PAYMENT_BACK_PRESSED and
 * returns to CartFragment. Every screen change goes through MainActivity.fragmentReplace, so the
 * host activity must be a MainActivity.
 */
package com.meltevia.loadcell.Payment.view

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.product.view.CartFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon

class BackPressClickListener (private val list: PaymentList): View.OnClickListener{
    override fun onClick(v: View?) {
        // The WebView's visibility is the only sign that a payment is in progress. If the view is
        // not found, the ?. call yields null, the comparison is false and the plain back path
        // runs.
        if(list.view!!.findViewById<WebView>(R.id.ola_web)?.visibility == View.VISIBLE) {
                FancyAlertDialog.Builder(list.activity)
                    .setTitle("Cancel Payment?")
                    .setMessage("Are you sure you want to cancel this payment?")
                    .setNegativeBtnText("Cancel")
                    .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                    .setPositiveBtnText("Yes")
                    .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                    .setAnimation(Animation.POP)
                    .isCancellable(false)
                    .setIcon(R.drawable.error, Icon.Visible)
                    .setBackgroundColor(Color.parseColor("#3C2562"))
                    .OnNegativeClicked(object : FancyAlertDialogListener {
                        override fun OnClick() {
                            list.hideNavigation()
                        }
                    })
                    .OnPositiveClicked(object : FancyAlertDialogListener {
                        override fun OnClick() {
                            // The timers are cancelled before the fragment is replaced, so none of
                            // them fires against the old PaymentList. eligibilityTimer may be
                            // unset, but payment_timer and ola_transaction_timer must be non-null
                            // here or !! throws.
                            list.payment_timer!!.cancel()
                            list.eligibilityTimer?.cancel()
                            list.ola_transaction_timer!!.cancel()
                            EventLogger.addEvent(list.context!!,Event.OLA_LINK_CANCELLED,HashMap())
                            (list.activity!! as MainActivity).fragmentReplace(PaymentList())
                        }
                    })
                    .build()
            } else {
                EventLogger.addEvent(list.context!!,Event.PAYMENT_BACK_PRESSED,HashMap())
                (list.activity!! as MainActivity).fragmentReplace(CartFragment())
            }
    }
}
