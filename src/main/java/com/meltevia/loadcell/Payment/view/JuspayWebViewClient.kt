/*
 * Watches navigation in the payment webview that ShowWebViewTask opens, logging an event on each
 * one. A URL containing /juspayCapture, in any case, stops the transaction timer, passes its
 * status and order_id query values to the card model, and tells the fragment whether the status
 * was CHARGED. Returning true keeps that URL from loading; any other URL loads normally.
 */
package com.meltevia.loadcell.Payment.view

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.EventLogger

import java.util.HashMap

//This client captures the payment result from the webview redirect
class JuspayWebViewClient(private val owner: ShowWebViewTask) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        EventLogger.addEvent(owner.fragment.context!!, Event.JUSPAY_WEBVIEW_OPENED, HashMap())
        Log.d("loadurl",url)
        if(url!!.contains("/juspayCapture",true)){
            owner.fragment.juspay_transaction_timer!!.cancel()
            val uri = Uri.parse(url)
            val status = uri.getQueryParameter("status")
            val id_order = uri.getQueryParameter("order_id")
            owner.fragment.cardModel.captureKioskPayment(status, id_order)
            if(status.equals("CHARGED"))
                owner.fragment.paymentSuccess(true)
            else
                owner.fragment.paymentSuccess(false)
            return true
        }

    return false
    }



}
