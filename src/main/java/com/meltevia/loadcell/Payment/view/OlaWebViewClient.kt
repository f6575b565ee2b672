/*
 * Watches page loads in the WebView of a LoadOlaWebViewRunnable and treats a URL containing
 * "txnComplete", in any case, as a finished transaction. Every page start and finish is logged. On
 * completion it stops the transaction timer, hides the WebView and the back button, shows a
 * loader, and after 10 seconds asks the PaymentList to check the payment status.
 */
package com.meltevia.loadcell.Payment.view

import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger

class OlaWebViewClient(private val owner: LoadOlaWebViewRunnable): WebViewClient(){

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        EventLogger.addEvent(owner.list.context!!, Event.OLA_WEBVIEW_OPENED, HashMap())
        Log.d("loadurl",url)
        if(url!!.contains("txnComplete",true)) {
            // If the activity is null, the ?. call skips this whole block, including the later
            // status check.
            owner.list.activity?.runOnUiThread {
                owner.list.ola_transaction_timer!!.cancel()
                owner.wv.visibility = View.GONE
                owner.list.activity!!.findViewById<Button>(R.id.back_btn).visibility = View.GONE
                owner.list.activity!!.findViewById<ProgressBar>(R.id.webview_loader).visibility = View.VISIBLE
                // Handler() binds to the Looper of the current thread, which is the UI thread
                // inside runOnUiThread, so checkStatus runs there 10000 ms later.
                Handler().postDelayed({owner.list.checkStatus()}, 10000)
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        EventLogger.addEvent(owner.list.context!!, Event.OLA_WEBVIEW_CLOSED, HashMap())
        if(url!!.contains("txnComplete",true) )
        {

        }
    }
}
