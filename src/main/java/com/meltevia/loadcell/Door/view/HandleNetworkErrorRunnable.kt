/*
 * Switches to the activity's shared error view after a network failure. It hides the payment
 * layout, sets a fixed message, hides the second text line and retry button, shows the timer and
 * sets an error image. It then starts a three-second countdown, stored in fragment.errorTimer,
 * that updates the timer text each second. At the end it replaces the screen with the item billing
 * fragment and hides the error. An exception during this setup is printed and skips the remaining
 * steps.
 */
package com.meltevia.loadcell.Door.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class HandleNetworkErrorRunnable(fragment : DoorOpenFragment) : Runnable{
    private var fragment : DoorOpenFragment
    init {
        this.fragment = fragment
    }
    override fun run() {
        try {
            (fragment.activity!! as MainActivity).showError()

            fragment.requireView().findViewById<RelativeLayout>(R.id.payment_layout)?.visibility =
                View.INVISIBLE

            // If a view id is absent from the activity, the ?. calls skip that update instead of
            // throwing.
            if (fragment.activity != null) {
                fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text =
                    "We are facing some technical issues \n\n Please try again later"
            }
            if (fragment.activity != null) {
                fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility =
                    View.INVISIBLE
            }

            if (fragment.activity != null) {
                fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility =
                    View.VISIBLE
            }

            if (fragment.activity != null) {
                fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility =
                    View.INVISIBLE
            }

            if (fragment.activity != null) {
                fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background =
                    fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)
            }

            // The countdown is kept in fragment.errorTimer, replacing whatever was stored there;
            // it ticks every 1000 ms over 3000 ms.
            fragment.errorTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division floors the remaining time, so 2999 ms shows as "Resetting
                    // in 00: 02".
                    var seconds: String =
                        String.format("%02d", millisUntilFinished / 1000)
                    if (fragment.activity != null) {
                        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text =
                            "Resetting in 00: " + seconds
                    }
                }

                // This runs later from the timer, outside the surrounding try, so exceptions here
                // are not caught by it.
                override fun onFinish() {
                    (fragment.activity!! as MainActivity).fragmentReplace(ItemBillingFragment())
                    (fragment.activity!! as MainActivity).hideError()
                }
            }.start()
        }
        catch(e : java.lang.Exception){
            e.printStackTrace()
        }
    }
}
