package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer

import com.meltevia.loadcell.MainActivity

//This timer returns to the payment list when the webview transaction times out
class JuspayTimer(val owner: ShowWebViewTask, time: Long, interval: Long) : CountDownTimer(time, interval) {
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        (owner.fragment.activity!! as MainActivity).fragmentReplace(PaymentList())
    }
}
