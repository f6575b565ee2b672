/*
 * Sends JSON POST and plain GET requests asynchronously with OkHttp and reports each outcome to a
 * BaseModelPresenter. Both public methods first log the request through FileHandler and build a
 * Request. They then pass it to executeRequest, which builds a client with the caller's connect
 * and read timeouts and enqueues the call. Results arrive on OkHttp's callback thread. A transport
 * failure goes to handleError, and any HTTP response goes to handleResponse.
 */
package com.meltevia.nueecore.Network

import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

open class NetworkCall {

    /**
     * This field is overwritten by every request on the instance. The callbacks read the URL from
     * the call itself, so overlapping requests still report their own URL.
     */
    private var url:String=""
    private val JSON = MediaType.parse("application/json; charset=utf-8")
    var logs: FileHandler = FileHandler()

    fun postRequest(
        appendUrl: String,
        json: String,
        baseModelPresenter: BaseModelPresenter,
        connectTime: Long,
        readTime: Long
    ) {
        url= appendUrl
        logs.appendLogs("NETWORK_CALL","Event : "+
                "$appendUrl- data:$json"+" -  Request call - Method POST ")
        val body: RequestBody? = RequestBody.create(JSON, json)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        executeRequest(request, baseModelPresenter, connectTime, readTime)
    }

    fun getRequest(appendUrl: String, baseModelPresenter: BaseModelPresenter, connectTimeOut: Long, readTimeOut: Long) {
        url= appendUrl
        logs.appendLogs("NETWORK_CALL","Event : "+ "$appendUrl"+" -  Request call - Method GET")
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        executeRequest(request,baseModelPresenter,connectTimeOut,readTimeOut)
    }

    private fun executeRequest(
        request: Request,
        baseModelPresenter: BaseModelPresenter,
        connectTime: Long,
        readTime: Long
    ) {
        // A new client is built for each request, so the timeouts apply to this call only. They
        // are in seconds: a connectTime of 10 allows ten seconds to connect, and writes always get
        // 60.
        val client:OkHttpClient = OkHttpClient.Builder().
        connectTimeout(connectTime, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(readTime,TimeUnit.SECONDS)
            .build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Logging and the presenter call sit in a try block, so their exceptions are
                // printed instead of escaping onto OkHttp's dispatcher thread.
                try {
                    val call_url = call.request().url().toString()
                    logs.appendLogs("NETWORK_CALL","Event : "+
                            "$call_url -  Response failed.\nException - ${e.message}"
                    )
                    baseModelPresenter.handleError(e.message, call_url)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val call_url = call.request().url().toString()
                    logs.appendLogs("NETWORK_CALL","Event : "+
                            "$call_url -  Response success."
                    )
                    // OkHttp calls onResponse for every HTTP status, so the presenter also
                    // receives 4xx and 5xx responses here.
                    baseModelPresenter.handleResponse(response, call_url)

                } catch (e: Exception) {
                    e.printStackTrace()
                    // A handler that failed on the response reports it as an error, as onFailure
                    // does, so the caller is not left waiting.
                    try {
                        baseModelPresenter.handleError(e.message, call.request().url().toString())
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        })
    }

}
