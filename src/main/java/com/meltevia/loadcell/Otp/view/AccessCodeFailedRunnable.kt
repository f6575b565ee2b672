/*
 * Shows the activity's error screen for a rejected access code, then after three seconds clears
 * the phone form back to its starting state. run() hides the keyboard, calls
 * MainActivity.showError() and the fragment's hideNavigation(), then fills and toggles the error
 * views. It stores an anonymous CountDownTimer in the fragment's timedOutTimer and starts it. On
 * finishing, that timer resets the fragment's phone, accessCode and submit button, cancels
 * submitPhoneNoTimer, restarts countDownTimer and calls hideError().
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class AccessCodeFailedRunnable(private val fragment: OtpPhoneFragment) : Runnable {

    override fun run() {
        // The fragment's view must still be attached when this runs, because view!! throws
        // otherwise.
        fragment.imm.hideSoftInputFromWindow(fragment.view!!.windowToken, 0)
        (fragment.activity as MainActivity?)!!.showError()
        fragment.hideNavigation()
        // The error views are looked up in the activity's hierarchy, not the fragment's view. A
        // null activity or a missing id quietly skips that step.
        fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_text1)?.let{
                it.text = "Invalid/Expired Access Code"
            }
        }
        fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_text1)?.let{
                it.visibility = View.VISIBLE
            }
        }
        // INVISIBLE rather than GONE keeps the hidden second line and the retry button holding
        // their layout space.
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
        // After the error has been shown for a while, reset the phone form
        fragment.timedOutTimer = object : CountDownTimer(3000L, 1000L){
            override fun onFinish() {
                fragment.view!!.findViewById<EditText>(R.id.phoneNo).requestFocus()
                fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                fragment.view!!.findViewById<EditText>(R.id.phoneNo).text.clear()
                fragment.view!!.findViewById<EditText>(R.id.access_code).text.clear()
                // The fragment's stored values are reset along with the cleared EditTexts, so the
                // two stay in step.
                fragment.phone = ""
                fragment.accessCode = ""
                if(fragment.submitPhoneNoTimer!=null)
                    fragment.submitPhoneNoTimer?.cancel()
                fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).text = "Verify"
                fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).background = fragment.resources.getDrawable(R.drawable.button_border_green,null)
                fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled = true
                // Requires countDownTimer to be set.
                fragment.countDownTimer!!.start()
                (fragment.activity as MainActivity?)!!.hideError()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        (fragment.timedOutTimer as CountDownTimer).start()
    }
}
