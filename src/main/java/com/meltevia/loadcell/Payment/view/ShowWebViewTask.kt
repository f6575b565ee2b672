package com.meltevia.loadcell.Payment.view

import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.meltevia.loadcell.R

//This class shows the webview with the timer set
class ShowWebViewTask(val fragment: CardFragment) : Runnable {

    //sets values of the webview activity and calls the webview loading
    override fun run() {


        // hides the cards layout view
        fragment.requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.GONE
        fragment.requireView().findViewById<LinearLayout>(R.id.card_gateway_loader).visibility = View.GONE
        fragment.requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.VISIBLE

        // The page has its own two-minute limit; the card screen's inactivity timer stops here.
        fragment.cancelTimers()
        fragment.juspay_transaction_timer = JuspayTimer(this,(120*1000).toLong(), (1*1000).toLong()).start()

        val webview_cards = fragment.requireView().findViewById<WebView>(R.id.cards_webview)
        webview_cards.settings.javaScriptEnabled = true
        webview_cards.settings.domStorageEnabled = true
        Log.d("webview","middle")
        webview_cards.webViewClient = JuspayWebViewClient(this)
        try {
            Log.d("webview","end")
            webview_cards.loadUrl(fragment.url)
        } catch (ex: Exception) {
            Log.i("Activity", "UnsupportedEncodingException: " + ex.message)
        }
        Log.d("webview","finish")
    }
}
