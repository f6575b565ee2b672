/*
 * On Close, closes the terms dialog, stops the stored auto-close timer and calls
 * list.selectedPayment with an empty string.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

internal class ShowPopUpCancelListener(
  private val list: PaymentList,
  private val dialogBox: AlertDialog
) :
  DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, id: Int) {
    dialog.cancel()
    dialogBox.dismiss()
    list.lp_transaction_timer!!.cancel()
    list.selectedPayment("")
  }

}
