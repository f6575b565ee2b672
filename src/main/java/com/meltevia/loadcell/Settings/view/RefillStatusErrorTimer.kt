/*
 * Runs the same countdown as the door-check timer, driven by a RefillStatusErrorRunnable. Each
 * tick updates the timer text, and finishing hides the panel and opens the quantity page.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class RefillStatusErrorTimer(private val outer: RefillStatusErrorRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture,countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // For example, 3,999 ms left shows "00:03 sec left".
        val strSec = "%02d".format(millisUntilFinished / (1000))
        outer.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$strSec sec left"
    }

    override fun onFinish() {
        (outer.fragment.activity!! as MainActivity).hideError()
        outer.fragment.setQuantityPage()
    }
}
