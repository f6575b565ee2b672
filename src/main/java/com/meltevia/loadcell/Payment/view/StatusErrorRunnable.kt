/*
 * Runnable that puts UpiFragment into its timed-out state. It first stops the fragment's timers
 * and calls timeoutStatusCall. It then takes one of two paths. In the first, it shows the
 * in-fragment VIP panel, starts vipTimer, and wires the panel's cancel and proceed buttons to
 * listeners that hold this runnable. In the second, it shows the activity's shared error overlay
 * with the given message and starts timedOutTimer.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * message is the text placed in the error overlay; the VIP branch does not use it.
 */
internal class StatusErrorRunnable(val fragment: UpiFragment, private val message: String) :
    Runnable {
    override fun run() {
        fragment.cancelTimers()
        fragment.timeoutStatusCall()

        // isVipEnabled picks between the two layouts. The cancel and proceed listeners both call
        // cancelTimers again, so the timers are stopped whichever button is pressed.
        if (fragment.isVipEnabled) {
            fragment.view!!.findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility =
                View.GONE

            fragment.view!!.findViewById<RelativeLayout>(R.id.upi_timedout_layout).visibility =
                View.VISIBLE

            (fragment.activity!!.findViewById<View>(R.id.toolbar_wrap)).visibility = View.GONE
            // vipTimer may be null, and then the panel appears without starting it; timedOutTimer
            // below is asserted non-null instead.
            fragment.vipTimer?.start()
            fragment.view!!.findViewById<Button>(R.id.cancel_vip)
                .setOnClickListener(StatusErrorCancelListener(this))
            fragment.view!!.findViewById<Button>(R.id.vip_proceed)
                .setOnClickListener(StatusErrorProceedListener(this))
        } else {
            (fragment.activity!! as MainActivity).showError()
            fragment.timedOutTimer!!.start()
            val error_text1: TextView? = fragment.activity?.findViewById(R.id.error_text1)
            if (error_text1 != null) {
                error_text1.setText(message)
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

    }

}
