/*
 * Counts down the network error panel in one-second ticks. At zero it replaces the current
 * fragment with a new SetupFragment, then hides the error panel.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment

class NetworkErrorTimer(private val outer: NetworkErrorRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture,countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        val strSec = "%02d".format(millisUntilFinished / (1000))
        // With 1,800 ms left this shows "Resetting in 00: 01", keeping the space after the colon.
        outer.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $strSec"
    }

    override fun onFinish() {
        (outer.fragment.activity!! as MainActivity).fragmentReplace(SetupFragment())
        (outer.fragment.activity!! as MainActivity).hideError()
    }
}
