/*
 * Sends card payment, card deletion and kiosk capture requests through NetworkCall, passing itself
 * as the callback. Each request method saves a timestamp in SharedPreferenceHelper under its path
 * before sending. handleResponse and handleError pick the request by URL substring. For payByCard
 * and deleteCard they log an event with the elapsed time and the body, then call the matching
 * CardPresenter update or error method.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.CardPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import okhttp3.Response

import org.json.JSONObject

class CardModel(context: Context, @field:Transient
private val baseViewPresenter: CardPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * This one path string is the URL segment, the response-matching substring and the timestamp
     * key, so all three uses must agree.
     */
    private val deleteCard = "/deleteCard"
    lateinit var sp : SharedPreferenceHelper
    /**
     * The map lives as long as the model and is never cleared, so keys written for one response
     * are still present when a later event is logged.
     */
    var map = HashMap<String, Any>()
    /**
     * The body is read once with string(). A read failure lands in the IOException branch, which
     * calls the same presenter error methods as handleError. "/payByCard" is checked before
     * deleteCard, and any other URL gets no presenter call.
     */
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            var jsonResponse: String
            if (url!!.contains("/payByCard")) {
                jsonResponse = response.body()!!.string()
                // The elapsed time is measured against the timestamp that payByCard stored under
                // the same "/payByCard" key.
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/payByCard")
                map["RD"] = jsonResponse
                EventLogger.addEvent(context!!,Event.JUSPAY_WEBVIEW_RESPONSE_RECEIVED,map)
                baseViewPresenter.updatePayByCardResponse(jsonResponse)
            } else if (url.contains(deleteCard)) {
                jsonResponse = response.body()!!.string()
                map["ResponseTime"] = CommonUtil.getTimeDifference(context!!,deleteCard)
                map["ResponseData"] = jsonResponse
                EventLogger.addEvent(context!!,Event.DELETE_CARD_RESPONSE,map)
                baseViewPresenter.updateDeleteCardResponse(jsonResponse)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            if (url!!.contains("/payByCard")) {
                baseViewPresenter.handlePayByCardError()
            } else if (url.contains(deleteCard)) {
                baseViewPresenter.handleDeleteCardError()
            }
        }

    }

    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        // Only payByCard and deleteCard failures reach the presenter. For other URLs the error
        // goes only to super.
        if (url!!.contains("/payByCard")) {
            baseViewPresenter.handlePayByCardError()
        } else if (url.contains(deleteCard)) {
            baseViewPresenter.handleDeleteCardError()
        }
    }

    /**
     * With session_id "abc" the URL becomes PI_URL + "/payByCard?session_id=abc"; an empty
     * session_id leaves no query. The timestamp is saved before the POST so the response handler
     * can measure against it.
     */
    fun payByCard(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL") + "/payByCard"
        if (sp.getString("session_id").length > 0) {
            url = "$url?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!,Event.JUSPAY_WEBVIEW_REQUEST_SENT,HashMap())
        sp.addString("/payByCard", CommonUtil.getTimeStampinString())
        val call = NetworkCall()
        call.postRequest(url, data.toString(), this, 30, 30)
    }

    fun deleteCard(cardToken: String) {
        sp = SharedPreferenceHelper("Load_cell_data",context)
        // card_token is already the first query parameter, so session_id is joined with "&" here
        // instead of "?".
        var url = sp.getString("PI_URL") + deleteCard + "?card_token=" + cardToken
        if (sp.getString("session_id").length > 0) {
            url = "$url&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!,Event.DELETE_CARD_REQUEST,HashMap())
        sp.addString(deleteCard, CommonUtil.getTimeStampinString())
        val call = NetworkCall()
        call.getRequest(url, this, 30, 30)
    }

    /**
     * Neither response handler matches this URL, so the result reaches only the base class. Its
     * timestamp key is also one that handleResponse never reads.
     */
    fun captureKioskPayment(status : String, orderId : String){
        sp = SharedPreferenceHelper("Load_cell_data",context)
        var url = "https://pre-prod-api.shop.example/payment/juspay/captureKioskPayment?order_id="+orderId+"&status="+status
        if (sp.getString("session_id").length > 0) {
            url = "$url&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!,Event.JUSPAY_CAPTURE_REQUEST,HashMap())
        sp.addString("/payment/juspay/captureKioskPayment", CommonUtil.getTimeStampinString())
        val call = NetworkCall()
        call.getRequest(url,this,30,30)
    }
}
