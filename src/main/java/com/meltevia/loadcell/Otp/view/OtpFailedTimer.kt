/*
 * Counts down the error screen opened by OtpFailedRunnable, then restores the phone form. Each
 * tick writes the remaining seconds into the activity's error_timer view. onFinish clears the
 * phone and access-code fields and the fragment's copies, cancels any submit timer, resets the
 * submit button, restarts countDownTimer and hides MainActivity's error panel.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class OtpFailedTimer(private val runnable: OtpFailedRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // The seconds are whole, truncated and zero-padded: 2400 ms left gives 2400/1000 = 2,
        // shown as "Resetting in 00: 02".
        val sec = String.format("%02d", millisUntilFinished/1000)
        runnable.fragment.activity?.let{activity->
            activity.findViewById<TextView>(R.id.error_timer)?.let{
                it.text = "Resetting in 00: $sec"
            }
        }
    }

    override fun onFinish() {
        // The fragment's view must still exist when the timer ends; each view!! throws otherwise.
        runnable.fragment.view!!.findViewById<EditText>(R.id.phoneNo).requestFocus()
        runnable.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        runnable.fragment.view!!.findViewById<EditText>(R.id.phoneNo).text.clear()
        runnable.fragment.view!!.findViewById<EditText>(R.id.access_code).text.clear()
        runnable.fragment.phone = ""
        runnable.fragment.accessCode = ""
        runnable.fragment.submitPhoneNoTimer?.cancel()
        runnable.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).text = "Verify"
        runnable.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).background = runnable.fragment.resources.getDrawable(R.drawable.button_border_green,null)
        runnable.fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled = true
        // Because this call is null-safe, a fragment with no countDownTimer just skips the
        // restart.
        runnable.fragment.countDownTimer?.start()
        (runnable.fragment.activity as MainActivity?)!!.hideError()
    }
}
