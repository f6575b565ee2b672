/*
 * Counts down the door-check error panel each second; when time runs out it hides the panel and
 * sends the fragment back to its quantity page.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class CheckDoorErrorTimer(private val outer: CheckDoorErrorRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture,countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 4,300 ms left gives "04" and is shown as "00:04 sec
        // left".
        val strSec = "%02d".format(millisUntilFinished / (1000))
        outer.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$strSec sec left"
    }

    override fun onFinish() {
        (outer.fragment.activity!! as MainActivity).hideError()
        outer.fragment.setQuantityPage()
    }
}
