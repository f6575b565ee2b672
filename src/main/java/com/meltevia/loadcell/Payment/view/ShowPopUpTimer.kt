/*
 * Countdown that ignores ticks and cancels the given dialog when millisInFuture runs out.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.support.v7.app.AlertDialog

class ShowPopUpTimer(private val dialog: AlertDialog, millisInFuture: Long, countDownInterval: Long) :
  CountDownTimer(millisInFuture, countDownInterval) {
  override fun onTick(millisUntilFinished: Long) {}

  override fun onFinish() {
    dialog.cancel()
  }

}
