/*
 * Configures the WebView for scripts and DOM storage, attaches an OlaWebViewClient holding this
 * runnable, POSTs postData to url, then asks PaymentList to show it; meant for the UI thread.
 */
package com.meltevia.loadcell.Payment.view

import android.util.Log
import android.webkit.WebView

class LoadOlaWebViewRunnable(val list: PaymentList, val wv:WebView, private val url:String?, private val postData:String) :
    Runnable {
    override fun run() {
      wv.getSettings().setJavaScriptEnabled(true)
      wv.getSettings().setDomStorageEnabled(true)
      Log.d("olawebview", "middle")
      wv.webViewClient = (OlaWebViewClient(this@LoadOlaWebViewRunnable))
      try {
        Log.d("olawebview", "end")
        wv.postUrl(url, postData.toByteArray())
      } catch (e: Exception) {
        Log.i("Activity", "UnsupportedEncodingException: ${e.message}")
      }

      Log.d("olawebview", "finish")
      // Reached even when postUrl throws.
      list.showOlaWebView()
    }

}
