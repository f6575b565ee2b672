/*
 * On Accept, closes the terms dialog, stops the 30-second auto-close timer that ShowPopUpRunnable
 * stored in lp_transaction_timer, and moves to lazyPayOtp.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import com.meltevia.loadcell.MainActivity

internal class ShowPopUpAcceptListener(
  private val list: PaymentList,
  private val dialogBox: AlertDialog
) :
  DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, id: Int) {
    dialog.cancel()
    dialogBox.dismiss()
    list.lp_transaction_timer!!.cancel()
    (list.activity!! as MainActivity).fragmentReplace(lazyPayOtp())
  }

}
