package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Countdown shown on the error panel after OtpFailedRunnable. When it finishes, it returns the
 * fragment to an empty phone form.
 */
internal class OtpFailedTimer(private val outer: OtpFailedRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Whole seconds left, zero-padded. For example, 2999 ms gives "02" and 999 ms gives "00".
        val sec = String.format("%02d", millisUntilFinished/1000)
        // Skips the update if the activity is gone by the time a tick fires.
        outer.fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_timer)?.let{
                it.text = "Resetting in 00: $sec"
            }
        }
    }

    override fun onFinish() {
        // Throws if the fragment's view was destroyed before the timer finished.
        outer.fragment.view!!.findViewById<EditText>(R.id.phoneNo).requestFocus()
        outer.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        outer.fragment.view!!.findViewById<EditText>(R.id.phoneNo).text.clear()
        outer.fragment.view!!.findViewById<EditText>(R.id.access_code).text.clear()
        outer.fragment.phone = ""
        outer.fragment.accessCode = ""
        // Null-safe, so a timer that was never created is simply skipped.
        outer.fragment.submitPhoneNoTimer?.cancel()
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).text = "Verify"
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).background = outer.fragment.resources.getDrawable(R.drawable.button_border_green,null)
        outer.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled = true
        outer.fragment.countDownTimer?.start()
        (outer.fragment.activity as MainActivity?)!!.hideError()
    }
}
