/*
 * Runnable that shows UpiFragment's timed-out state on the QR payment path. With isVipEnabled, it
 * hides the OTP wrap and the toolbar, shows the timed-out panel, starts vipTimer, and binds cancel
 * and proceed to the UpiQr listeners. Otherwise, it hides navigation, shows the activity's error
 * overlay with the message, and starts timedOutTimer. Unlike StatusErrorRunnable, it neither
 * cancels timers nor calls timeoutStatusCall before switching views.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class UpiQrErrorRunnable(val fragment: UpiFragment, private val message: String) :
    Runnable {
    override fun run() {
        // Any exception, such as a null view or activity hit by the !! calls, is caught and only
        // printed. Changes made before the failure stay on screen instead of the app crashing.
        try {
            if (fragment.isVipEnabled) {
                fragment.view!!.findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility =
                    View.GONE

                fragment.view!!.findViewById<RelativeLayout>(R.id.upi_timedout_layout).visibility =
                    View.VISIBLE

                (fragment.activity!!.findViewById<View>(R.id.toolbar_wrap)).visibility =
                    View.GONE
                fragment.vipTimer?.start()
                fragment.view!!.findViewById<Button>(R.id.cancel_vip)
                    .setOnClickListener(UpiQrErrorCancelListener(this))
                fragment.view!!.findViewById<Button>(R.id.vip_proceed)
                    .setOnClickListener(UpiQrErrorProceedListener(this))
            } else {
                fragment.hideNavigation()
                (fragment.activity!! as MainActivity).showError()
                // timedOutTimer is asserted non-null; if it is null, the surrounding catch takes
                // the exception and the overlay fields below are left unset.
                fragment.timedOutTimer!!.start()
                val error_text1: TextView? = fragment.activity?.findViewById(R.id.error_text1)
                if (error_text1 != null) {
                    // Prefixing the empty string leaves the message text unchanged.
                    error_text1.setText("" + message)
                }
                val error_text2: TextView? = fragment.activity?.findViewById(R.id.error_text2)
                if (error_text2 != null) {
                    error_text2.setVisibility(View.INVISIBLE)
                }

                val error_timer: TextView? = fragment.activity?.findViewById(R.id.error_timer)
                if (error_timer != null) {
                    error_timer.setVisibility(View.VISIBLE)
                }
                val error_tryagain: Button? = fragment.activity?.findViewById(R.id.error_tryagain)
                if (error_tryagain != null) {
                    error_tryagain.setVisibility(View.GONE)
                }
                val error_img: ImageView? = fragment.activity?.findViewById(R.id.error_img)
                if (error_img != null) {
                    error_img.setBackground(
                        fragment.resources.getDrawable(
                            R.drawable.empty_verification_failed,
                            null
                        )
                    )
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
