/*
 * Builds and shows the LazyPay terms dialog, loading terms.html from the app assets into a
 * WebView, with Close and Accept buttons wired to the listeners.
 */
package com.meltevia.loadcell.Payment.view

import android.support.v7.app.AlertDialog
import android.webkit.WebView

class ShowPopUpRunnable(private val list: PaymentList) : Runnable {
  override fun run() {
    try {
      val termsView = WebView(list.context!!)
      val url = "file:///android_asset/terms.html"
      termsView.loadUrl(url)


      val alert = AlertDialog.Builder(list.context!!)
      alert.setTitle("        LAZYPAY TERMS AND CONDITIONS")
      alert.setView(termsView)

      val dialogBox = alert.create()

      alert.setNegativeButton("Close", ShowPopUpCancelListener(list, dialogBox))

      alert.setPositiveButton("Accept", ShowPopUpAcceptListener(list, dialogBox))

      val shownDialog = alert.show()
      // Auto-closes the shown dialog after 30 s; stored on the list so either button can cancel
      // it.
      val timer = ShowPopUpTimer(shownDialog, 30000, 1000)
      timer.start()
      list.lp_transaction_timer = timer

    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
