/*
 * Runnable that finishes the card web flow once a result is known. It logs the webview close,
 * hides the toolbar, back button and webview, then branches on status. On success it stops timers
 * and moves to product picking. On failure it stops timers and then either shows the VIP timed-out
 * panel with cancel and proceed buttons or shows the activity's error screen with a failure
 * countdown.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.product.view.PickProductFragment

class CardFragmentPaymentSuccessTask(val fragment: CardFragment, private val status: Boolean) : Runnable {
    override fun run() {
        try {
            EventLogger.addEvent(
                fragment.context!!,
                Event.JUSPAY_WEBVIEW_CLOSED,
                HashMap<String, String>()
            )
            var toolbar = fragment.activity!!.findViewById<View>(R.id.toolbar_wrap)
            toolbar.visibility = View.GONE
            (fragment.activity!! as MainActivity).hideBackBtn()

            val webView = fragment.view!!.findViewById<WebView>(R.id.cards_webview)
            webView.visibility = View.GONE
            // True means the payment succeeded, and the error view is hidden after the product
            // screen is swapped in.
            if (status) {
                fragment.cancelTimers()
                EventLogger.addEvent(
                    fragment.context!!,
                    Event.JUSPAY_TRANSACTION_SUCCESS,
                    HashMap<String, String>()
                )
                (fragment.activity!! as MainActivity).fragmentReplace(PickProductFragment())
                (fragment.activity!! as MainActivity).hideError()
            }
            else {
                fragment.cancelTimers()
                // VIP users get the timed-out panel. Its buttons receive this task as parent, so
                // their handlers reach the same fragment; vipTimer is skipped when null.
                if (fragment.isVipEnabled) {
                    val wallet_form = fragment.view!!.findViewById<RelativeLayout>(R.id.wallet_otp_wrap)
                    wallet_form.visibility = View.GONE
                    toolbar = fragment.activity!!.findViewById<View>(R.id.toolbar_wrap)
                    toolbar.visibility = View.GONE
                    val timedout_layout = fragment.view!!.findViewById<RelativeLayout>(R.id.cards_timedout_layout)
                    timedout_layout.visibility = View.VISIBLE
                    fragment.vipTimer?.start()
                    val cancelVip = fragment.view!!.findViewById<Button>(R.id.cancel_vip)
                    cancelVip.setOnClickListener(CardFragmentVipCancelClick(this))
                    val vipProceed = fragment.view!!.findViewById<Button>(R.id.vip_proceed)
                    vipProceed.setOnClickListener(CardFragmentVipProceedClick(this))
                }
                else {
                    (fragment.activity!! as MainActivity).showError()
                    // A failed non-VIP payment shows the activity's error view, starts the failure
                    // timer and sets "Payment failed" as the first line.
                    fragment.cardfailedTimer!!.start()

                    fragment.activity?.findViewById<TextView>(R.id.error_text1)?.visibility = View.VISIBLE
                    fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text = "Payment failed"

                    // INVISIBLE keeps the second line's space, while GONE removes the retry button
                    // from the layout.
                    fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                    fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE

                    fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE

                    fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background = fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
            }
        } catch (e: Exception) {
            // An exception in either branch still starts the failure timer after the trace is
            // printed.
            e.printStackTrace()

            fragment.cardfailedTimer!!.start()
        }
    }
}
