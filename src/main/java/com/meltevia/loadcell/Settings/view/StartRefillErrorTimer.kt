/*
 * Countdown for the start-refill error panel. When it finishes, it chooses where to go by two
 * flags on the owning runnable's fragment, then hides the error panel.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment

internal class StartRefillErrorTimer(private val outer: StartRefillErrorRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture,countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        val strSec = "%02d".format(millisUntilFinished / (1000))
        outer.fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$strSec sec left"
    }

    override fun onFinish() {
        // isMessageFound is checked first and wins over errorFound. If it is set, a new
        // RefillSlotFragment opens; otherwise SetupFragment opens if errorFound is set, and
        // MachineSettings opens if neither is. Each branch replaces the fragment before hiding the
        // panel.
        if (outer.fragment.isMessageFound)
       {
            (outer.fragment.activity!! as MainActivity).fragmentReplace(RefillSlotFragment())
            (outer.fragment.activity!! as MainActivity).hideError()
       }
        else if (outer.fragment.errorFound)
       {
            (outer.fragment.activity!! as MainActivity).fragmentReplace(SetupFragment())
            (outer.fragment.activity!! as MainActivity).hideError()
        }
        else
       {
            (outer.fragment.activity!! as MainActivity).fragmentReplace(MachineSettings())
            (outer.fragment.activity!! as MainActivity).hideError()
        }
    }
}
