/*
 * Sends a sale-finalising request and several payment refund requests to a server, logs each
 * request and answer as events, and hands answers or errors to the item billing presenter. Each
 * request method builds its URL, stores the send time in shared preferences under its path, and
 * posts through NetworkCall with this model as the callback. handleResponse and handleError pick a
 * branch by which path the URL contains. The response time is read back under that same path key,
 * so the sending method and its branch must use identical path strings.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.HashMap

class ItemBillingModel(context: Context, @Transient private val baseViewPresenter: ItemBillingPresenter) :
    BaseModel(
        context, baseViewPresenter
    ), BaseModelPresenter {

    /**
     * Reassigned to a fresh helper over the same preferences file at the start of every request
     * method; only those methods read it.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Event payload shared by all responses: each handled answer overwrites RT and RD, so the same
     * map object is reused for every response event rather than made per request.
     */
    var map = HashMap<String, Any>()
    // The other refunds' paths, each with the event its answer is logged under
    private val refundEvents = mapOf("/phonepeRefund" to Event.UPI_REFUND_RESPONSE,
        "/payment/ola/refund" to Event.OLA_REFUND_RESPONSE, "/payment/razorpay/refund" to Event.RAZORPAY_REFUND_RESPONSE)

    /**
     * Branches are tried in order with substring matching, so a URL containing /getSale takes the
     * sale branch even if it also contains another path; a URL matching none is not read and is
     * ignored.
     */
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        // Any failure here, such as a null url, a missing body or a missing context, is caught
        // below, so the presenter is not called and no event is logged past the failing step.
        try {
            if (url!!.contains("/getSale")) {
                val res = response.body()?.string() ?: throw NullPointerException()
                // RT comes from the timestamp getFinalOrder saved under the same /getSale key;
                // with a different key the difference would be taken against another stored value.
                map["RT"] = CommonUtil.getTimeDifference(
                    context ?: throw NullPointerException(), "/getSale"
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context ?: throw NullPointerException(),
                    Event.INVOICE_RESPONSE_RECEIVED,
                    map
                )
                baseViewPresenter.updateGetSale(res)
            } else if (url.contains("/LazyPayAutoDebit")) {
                val res = response.body()?.string() ?: throw NullPointerException()

                map["RT"] = CommonUtil.getTimeDifference(
                    context ?: throw NullPointerException(), "/LazyPayAutoDebit"
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context ?: throw NullPointerException(),
                    Event.LAZYPAY_AUTO_DEBIT_RESPONSE,
                    map
                )
                // LazyPay answers go to the same presenter callback as the refunds, though no
                // method here sends that request.
                baseViewPresenter.updatePaymentDebit(res)
            } else if (url.contains("/PaytmRefund")) {
                val res = response.body()?.string() ?: throw NullPointerException()

                map["RT"] = CommonUtil.getTimeDifference(
                    context ?: throw NullPointerException(), "/PaytmRefund"
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context ?: throw NullPointerException(),
                    Event.PAYTM_DEBIT_RESPONSE,
                    map
                )
                baseViewPresenter.updatePaymentDebit(res)
            } else refundEvents.entries.firstOrNull { url.contains(it.key) }?.let { (path, event) ->
                // The UPI, Ola and Razorpay refunds are answered and logged as the Paytm one is.
                val res = response.body()?.string() ?: throw NullPointerException()
                map["RT"] = CommonUtil.getTimeDifference(context ?: throw NullPointerException(), path)
                map["RD"] = res
                EventLogger.addEvent(context ?: throw NullPointerException(), event, map)
                baseViewPresenter.updatePaymentDebit(res)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only a sale failure goes to handleNetworkError; LazyPay, Paytm and every refundEvents path
     * go to handlePaymentError, and other URLs are dropped.
     */
    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        try {
            if (url!!.contains("/getSale")) {
                baseViewPresenter.handleNetworkError(errorMsg)
            } else if (url.contains("/LazyPayAutoDebit")) {
                baseViewPresenter.handlePaymentError(errorMsg)
            } else if (url.contains("/PaytmRefund") || refundEvents.keys.any { url.contains(it) }) {
                baseViewPresenter.handlePaymentError(errorMsg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the stored order id and the proposed item list to getSale; the list is put as the raw
     * string saved in preferences, not as a parsed JSON array.
     */
    fun getFinalOrder(payment: String, phone: String, user_type: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val orderID = sp.getString("order_id")
        val proposedJson = sp.getString("proposed_item_list")
        val reqJson = JSONObject()
        reqJson.put("order_id", orderID)
        reqJson.put("proposed_sku_json", proposedJson)
        var url = "${sp.getString("PI_URL")}/getSale"
        // The session id is added as a query parameter only when non-empty, e.g.
        // base/getSale?session_id=abc; an empty id leaves the bare path.
        if (sp.getString("session_id").isNotEmpty()) {
            url += "?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(
            context ?: throw NullPointerException(),
            Event.INVOICE_REQUEST_SENT,
            HashMap()
        )
        // Request start time, used later to compute the response time
        sp.addString("/getSale", CommonUtil.getTimeStampinString())

        Timber.d("request finalOrder: $reqJson")

        // The sale passes 15 for both trailing values, while Paytm, UPI and Ola pass 60 and
        // Razorpay 30.
        NetworkCall().postRequest(url, reqJson.toString(), this, 15, 15)
    }

    fun paytmDebit(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        var url = "${sp.getString("PI_URL")}/PaytmRefund"
        if (sp.getString("session_id").isNotEmpty()) {
            url += "?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(
            context ?: throw NullPointerException(),
            Event.PAYTM_DEBIT_REQUEST,
            HashMap()
        )
        // This key must match the /PaytmRefund branch in handleResponse for the response time to
        // be measured.
        sp.addString("/PaytmRefund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this, 60, 60)
    }

    fun olaRefund(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        // Unlike Paytm and UPI, this address is not built from PI_URL, so changing that preference
        // does not change where the Ola refund goes.
        var url = "https://pre-prod-api.store.example/payment/ola/refund"
        if (sp.getString("session_id").isNotEmpty()) {
            url += "?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(
            context ?: throw NullPointerException(),
            Event.OLA_REFUND_REQUEST,
            HashMap()
        )
        sp.addString("/payment/ola/refund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this, 60, 60)
    }

    fun upiRefund(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        var url = "${sp.getString("PI_URL")}/phonepeRefund"
        if (sp.getString("session_id").isNotEmpty()) {
            // Rebuilds the whole URL instead of appending, giving the same
            // PI_URL/phonepeRefund?session_id=... form the other methods produce.
            url = "${sp.getString("PI_URL")}/phonepeRefund?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(
            context ?: throw NullPointerException(),
            Event.UPI_REFUND_REQUEST,
            HashMap()
        )
        sp.addString("/phonepeRefund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this, 60, 60)
    }

    fun razorpayRefund(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        var url = "https://pre-prod-api.store.example/payment/razorpay/refund"
        if (sp.getString("session_id").isNotEmpty()) {
            url += "?session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(
            context ?: throw NullPointerException(),
            Event.RAZORPAY_REFUND_REQUEST,
            HashMap()
        )
        // This key equals the refundEvents path, so the Razorpay branch reads back this timestamp.
        sp.addString("/payment/razorpay/refund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this, 30, 30)
    }
}
