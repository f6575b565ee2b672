package com.meltevia.loadcell.Payment.view

import android.util.Log
import android.webkit.WebView

import com.meltevia.loadcell.R

import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject
import java.net.URLEncoder

internal class LoadOlaWebViewTask(private val list: PaymentList) :
    (AnkoAsyncContext<PaymentList>) -> Unit {
    /**
     * Runs on an Anko background thread. It builds a form body from the stored JSON, then hands
     * the WebView work to the UI thread.
     */
    override fun invoke(context: AnkoAsyncContext<PaymentList>) {
        try {
          Log.d("olawebview", "start")
          var postData = ""
          val url = list.sp.getString("ola_url")
          val olaData = list.sp.getString("ola_data")
          val data = JSONObject(olaData)

          // Build the form body as key=value pairs joined by '&', each value URL-encoded
          val itr = data.keys()
          // Example: {"a":1,"b":"x y"} gives "a=1&b=x+y&" before the trailing '&' is dropped. An
          // empty object leaves an empty body.
          while (itr.hasNext()) {
            val key = itr.next()
            val value = data.get(key)
            postData += key+"="+URLEncoder.encode(value.toString(), "UTF-8")+"&"
          }

          // Drop the trailing '&'
          postData = postData.slice(IntRange(0, postData.length-2))
          val wv = list.view!!.findViewById<WebView>(R.id.ola_web)
          // The WebView may only be touched on the UI thread.
          list.activity!!.runOnUiThread(LoadOlaWebViewRunnable(list, wv, url, postData))

        } catch (e: Exception) {
          e.printStackTrace()
        }
    }
}
