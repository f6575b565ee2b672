/*
 * Sends four kinds of requests (initiate, eligibility, card read, order-id update) to a base URL
 * held in the "Load_cell_data" preferences, and routes each reply back to ScanCardPresenter. Each
 * request method builds its URL from stored values, logs a request event, and stores a send
 * timestamp under its path. It then passes the URL to NetworkCall with this model as the callback.
 * handleResponse and handleError choose a branch by the path the URL contains. The response branch
 * reads that stored timestamp back to log the elapsed time.
 */
package com.meltevia.loadcell.ScanCard.model

import android.content.Context
import android.util.Log
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber

class ScanCardModel(
    context: Context,
    baseViewPresenter: ScanCardPresenter
) :
    BaseModel(
        context,
        baseViewPresenter
    ), BaseModelPresenter {
    /**
     * Reassigned at the start of every request method, so it is only usable after one of them has
     * run; reading it earlier throws because it is lateinit.
     */
    lateinit var sp: SharedPreferenceHelper
    private val baseViewPresenter: ScanCardPresenter
    /**
     * Reused for every response event, so "RT" and "RD" set by one response stay in the map until
     * a later branch overwrites or removes them.
     */
    var map = HashMap<String, Any>()

    init {
        this.baseViewPresenter = baseViewPresenter
    }

    fun qwikcilverInitiate() {
        Log.d(
            "api call",
            "qwikcilverInitiate"
        )
        sp = SharedPreferenceHelper(
            "Load_cell_data",
            context
        )

        var url =
            sp.getString("PI_URL") + "/QwikCilverInitiate" + "?order_id=" + sp.getString(
                "order_id"
            )

        // session_id is appended only when the stored value is non-empty; otherwise the URL
        // carries just order_id.
        if (sp.getString("session_id").length > 0) {
            url += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            Event.QWIKCILVER_INITIATE_REQUEST_SENT,
            HashMap<String, Any>()
        )
        // The timestamp key must match the path string used in handleResponse, since
        // getTimeDifference looks the send time up by that same key.
        sp.addString(
            "/QwikCilverInitiate",
            CommonUtil.getTimeStampinString()
        )

        // Both time limits are 60 here, against 10 for the card read request.
        NetworkCall().getRequest(
            url,
            this,
            60L,
            60L
        )
    }

    fun qwikcilverEligibility(data: String) {
        Log.d(
            "api call",
            "qwikcilverEligibility req: $data"
        )
        sp = SharedPreferenceHelper(
            "Load_cell_data",
            context
        )

        var url =
            sp.getString("PI_URL") + "/QwikCilverEligibility" + "?order_id=" + sp.getString(
                "order_id"
            )

        if (sp.getString("session_id").length > 0) {
            url += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            Event.QWIKCILVER_ELIGIBILITY_REQUEST_SENT,
            HashMap<String, Any>()
        )
        sp.addString(
            "/QwikCilverEligibility",
            CommonUtil.getTimeStampinString()
        )

        // Unlike the other requests this one is a POST carrying data as its body, which is also
        // written in full to the debug log above.
        NetworkCall().postRequest(
            url,
            data,
            this,
            60L,
            60L
        )
    }

    fun updateOrderId() {
        Log.d(
            "api call",
            "updateOrderId"
        )
        sp = SharedPreferenceHelper(
            "Load_cell_data",
            context
        )
        // The current order_id is what the server is told to replace, while the new id is built
        // from old_order_id, not from the current one.
        val oldOrderId = sp.getString("order_id")
        val base = sp.getString("old_order_id")
        var newOrderId: String
        // The new order id is the old order id followed by a per-session counter
        var count =
            sp.getInt(sp.getString("session_id") + "_ordercount")
        // Example: with old_order_id "A100" and a stored count of 0, the new id is "A1001" and the
        // count becomes 1. The next call raises it to 2 and gives "A1002". If session_id is empty,
        // the count key is just "_ordercount".
        if (count == 0) {
            newOrderId = "$base"
            newOrderId += "1"
            count = 1
            sp.addInt(
                sp.getString("session_id") + "_ordercount",
                count
            )
        } else {
            newOrderId = base
            count++
            newOrderId = newOrderId + count
            sp.addInt(
                sp.getString("session_id") + "_ordercount",
                count
            )
        }
        // order_id is overwritten before the request is sent, so later requests use the new id
        // whatever the server replies.
        sp.addString(
            "order_id",
            newOrderId
        )
        var url = sp.getString("PI_URL") + "/updateOrderId" + "?order_id=" + oldOrderId +
                "&new_order_id=" + newOrderId

        if (sp.getString("session_id").length > 0) {
            url += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            Event.UPDATE_ORDER_ID_REQUEST,
            HashMap<String, Any>()
        )
        sp.addString(
            "/updateOrderId",
            CommonUtil.getTimeStampinString()
        )
        Timber.d(url)
        NetworkCall().getRequest(
            url,
            this,
            60L,
            60L
        )
    }

    fun readCard() {
        Log.d(
            "api call",
            "qwikcilverreadCard"
        )
        sp = SharedPreferenceHelper(
            "Load_cell_data",
            context
        )

        var url =
            sp.getString("PI_URL") + "/QwikCilverCardRead" + "?order_id=" + sp.getString(
                "order_id"
            )

        if (sp.getString("session_id").length > 0) {
            url += "&session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            Event.QWIKCILVER_READ_CARD_REQUEST_SENT,
            HashMap<String, Any>()
        )
        sp.addString(
            "/QwikCilverCardRead",
            CommonUtil.getTimeStampinString()
        )

        // Card read uses shorter time limits (10) than the other requests (60).
        NetworkCall().getRequest(
            url,
            this,
            10L,
            10L
        )
    }

    override fun handleResponse(
        response: Response,
        url: String?
    ) {
        // The base class handles the response first; the branches below then pick the request by
        // the path in the URL.
        super.handleResponse(
            response,
            url
        )
        try {
            if (url!!.contains("/QwikCilverInitiate")) {
                // An OkHttp body can be consumed only once, so the text is read into a local and
                // reused for both the log event and the presenter.
                val responseMessage = response.body()!!.string()
                map["RT"] = CommonUtil.getTimeDifference(
                    context!!,
                    "/QwikCilverInitiate"
                )
                map["RD"] = responseMessage
                EventLogger.addEvent(
                    context!!,
                    Event.QWIKCILVER_INITIATE_RESPONSE_RECEIVED,
                    map
                )
                // The presenter receives the raw response text unparsed.
                baseViewPresenter.updateQwikcilverInitiate(responseMessage)

            } else if (url.contains("/updateOrderId")) {
                // The updateOrderId response body is never read and the presenter is not notified;
                // only the timing is logged, without an earlier call's response.
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/updateOrderId")
                map.remove("RD")
                EventLogger.addEvent(
                    context!!,
                    Event.UPDATE_ORDER_ID_RESPONSE,
                    map
                )
            } else if (url.contains("/QwikCilverCardRead")) {
                val responseMessage = response.body()!!.string()
                map["RT"] =
                    CommonUtil.getTimeDifference(
                        context!!,
                        "/QwikCilverCardRead"
                    )
                map["RD"] = responseMessage
                EventLogger.addEvent(
                    context!!,
                    Event.QWIKCILVER_READ_CARD_RESPONSE_RECEIVED,
                    map
                )
                baseViewPresenter.updateQwikcilverCardRead(responseMessage)
            } else if(url.contains("/QwikCilverEligibility")) {
                val responseMessage = response.body()!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/QwikCilverEligibility")
                map["RD"] = responseMessage
                EventLogger.addEvent(context!!, Event.QWIKCILVER_ELIGIBILITY_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateQwikcilverEligibility(responseMessage)
            }
        } catch (e: Exception) {
            // Any exception in a branch, including one thrown by a presenter callback, reaches the
            // presenter only for card read and eligibility. Initiate and updateOrderId failures
            // are only printed.
            if (url!!.contains("/QwikCilverCardRead")) {
                baseViewPresenter.handleQwikcilverCardReadError()
            } else if(url.contains("/QwikCilverEligibility")) {
                baseViewPresenter.handleQwikcilverEligibilityError()
            }
            e.printStackTrace()
        }
    }

    override fun handleError(
        errorMsg: String?,
        url: String?
    ) {
        super.handleError(
            errorMsg,
            url
        )
        // Network errors use the same routing as above: only card read and eligibility failures
        // are reported to the presenter, and initiate or updateOrderId errors go no further than
        // the base class.
        if (url!!.contains("/QwikCilverCardRead")) {
            baseViewPresenter.handleQwikcilverCardReadError()
        } else if(url.contains("/QwikCilverEligibility")) {
            baseViewPresenter.handleQwikcilverEligibilityError()
        }
    }
}
