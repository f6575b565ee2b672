/*
 * Shows the activity's error screen with either a blocked-number message or a generic fetch-error
 * message, then hands the countdown and reset to OtpFailedTimer. run() hides the keyboard, calls
 * MainActivity.showError() and hideNavigation() before editing the error views. The started timer
 * keeps this runnable and reaches the fragment through it, which is why fragment is a public
 * property.
 */
package com.meltevia.loadcell.Otp.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class OtpFailedRunnable(val fragment: OtpPhoneFragment, private val userDisabled: Boolean) : Runnable {

    override fun run() {
        fragment.imm.hideSoftInputFromWindow(fragment.view!!.windowToken, 0)
        (fragment.activity as MainActivity?)!!.showError()
        fragment.hideNavigation()
        // true selects the blocked-number text and false the try-again-later text. Every step
        // after this branch is the same for both.
        if (userDisabled) {
            fragment.activity?.let{activity->
                activity.findViewById<TextView>(R.id.error_text1)?.let{
                    it.text =  "Your mobile number has been blocked from our service.\nPlease contact our customer " +
                            "service for further clarification."
                }
            }
        } else {
            fragment.activity?.let{activity->
                activity.findViewById<TextView>(R.id.error_text1)?.let{
                    it.text = "Error fetching user details.Try again later"
                }
            }
        }
        fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_text1)?.let{
                it.visibility = View.VISIBLE
            }
        }
        fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_text2)?.let{
                it.visibility = View.INVISIBLE
            }
        }
        fragment.activity?.let{activity->
            activity.findViewById<Button>(R.id.error_tryagain)?.let{
                it.visibility = View.INVISIBLE
            }
        }
        fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_timer)?.let{
                it.visibility = View.VISIBLE
            }
        }
        fragment.activity?.let{activity->
            activity.findViewById<ImageView>(R.id.error_img)?.let{
                it.background = fragment.resources.getDrawable(R.drawable.empty_verification_failed,null)
            }
        }
        // CountDownTimer.start() returns the timer itself, so timedOutTimer holds the running
        // 3-second instance. That instance ticks about once a second into error_timer.
        fragment.timedOutTimer = OtpFailedTimer(this, 3000L, 1000L).start()
    }
}
