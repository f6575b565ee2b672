/*
 * Builds the payment-related HTTP requests and routes their answers back to the PaymentPresenter.
 * Each request method reopens the "Load_cell_data" preferences and builds a URL from stored values
 * such as PI_URL, order_id and session_id. It then logs a request event, stores a start timestamp
 * under the endpoint path and passes itself to a new NetworkCall as the callback. handleResponse
 * and handleError get the URL back, pick a branch by substring match, log a response event with
 * the elapsed time read through the same path key, and notify the presenter. The single map field
 * is shared by every branch and overwritten key by key, never cleared.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PaymentModel(context: Context, @Transient private val baseViewPresenter: PaymentPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Only the request methods assign this, each time they run, so reading it before any of them
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var sp: com.meltevia.loadcell.Utils.SharedPreferenceHelper
    // Event payload: "RT" holds the request's elapsed time, "RD" the response body
    var map: HashMap<String, Any> = HashMap()

    /**
     * Branches are tested top to bottom with contains, so the first path found anywhere in the URL
     * wins, query string included. For example, "<base>/olaDebit?session_id=x" matches only the
     * olaDebit branch. URLs with no matching path get only the superclass handling, such as those
     * from startCamera and the two status methods at the end.
     */
    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        // The base handling runs before any branch reads the body; each branch then reads it
        // exactly once with string(), which consumes it.
        super.handleResponse(response, url)
        try {
            when {

                // url!! throws NullPointerException on a null URL, and the catch below takes only
                // IOException, so that exception leaves this method.
                url!!.contains("/LazyPayEligibility") -> {
                    // The raw body text is both logged as RD and passed to the presenter unparsed.
                    val res = response.body()!!.string()
                    // This path string is the same key lazyPayEligibility stored its start
                    // timestamp under; the two must stay identical for the pairing to hold.
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/LazyPayEligibility")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.LAZYPAY_ELIGIBITY_RESPONSE,
                        map
                    )
                    // The presenter is called only after the event is logged, so a failure in
                    // logging skips the presenter update.
                    baseViewPresenter.updateLpEligibilty(res)
                }

                url.contains("/LazyPayInitiate") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/LazyPayInitiate")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.LAZYPAY_INITIATE_RESPONSE,
                        map
                    )
                    baseViewPresenter.updateLpInitiate(res)
                }

                // The remaining branches follow the same read, log, notify pattern, each with its
                // own event constant and presenter method.
                url.contains("/olaEligibility") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/olaEligibility")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.OLA_ELIGIBITY_RESPONSE,
                        map
                    )
                    baseViewPresenter.updateOlaEligibility(res)
                }

                url.contains("/olaDebit") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/olaDebit")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.OLA_DEBIT_RESPONSE,
                        map
                    )
                    baseViewPresenter.updateOlaDebit(res)
                }


                url.contains("/payment/ola/islinked") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/payment/ola/islinked")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.OLA_LINK_STATUS_RESPONSE,
                        map
                    )
                    // String.toBoolean gives true only for "true" in any letter case; bodies such
                    // as "1", "yes" or "true" with trailing whitespace all yield false.
                    baseViewPresenter.updateOlaLink(res.toBoolean())
                }

                // Handles the answer to sendPaymentGateway, whose GET URL carries this path before
                // its query parameters.
                url.contains("/updatePaymentGateway") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/updatePaymentGateway")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.SEND_PAYMENT_RESPONSE,
                        map
                    )
                    baseViewPresenter.updateSendPaymentResponse(res)
                }

                url.contains("/user/getPendingAmt") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/user/getPendingAmt")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.PENDING_AMOUNT_RESPONSE,
                        map
                    )
                    baseViewPresenter.updatePendingAmtResponse(res)
                }

                url.contains("/getStoredCards") -> {
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getStoredCards")
                    map["RD"] = res
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.GET_STORED_CARDS_RESPONSE,
                        map
                    )
                    baseViewPresenter.updateGetStoredCards(res)
                }

            }
        } catch (e: IOException) {
            // Only an IOException from reading the body lands here: the trace is printed and the
            // presenter shown a network error. JSONException and runtime exceptions propagate to
            // the caller.
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }
    /**
     * Follows handleResponse branch by branch but has no body to read. Only RT is refreshed, so RD
     * still holds whatever the previous successful response stored in the shared map. Every branch
     * ends in handleNetworkError.
     */
    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        // Unlike handleResponse, this catch takes every Exception. A null url or a failure in the
        // time lookup or event log is printed and swallowed, and the presenter is then not told of
        // the error.
        try {
            when {
                url!!.contains("/LazyPayEligibility") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/LazyPayEligibility")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.LAZYPAY_ELIGIBITY_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }


                url.contains("/LazyPayInitiate") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/LazyPayInitiate")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.LAZYPAY_INITIATE_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }


                url.contains("/olaEligibility") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/olaEligibility")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.OLA_ELIGIBITY_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }

                url.contains("/olaDebit") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/olaDebit")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.OLA_DEBIT_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }


                url.contains("/payment/ola/islinked") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/payment/ola/islinked")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.OLA_LINK_STATUS_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }

                url.contains("/updatePaymentGateway") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/updatePaymentGateway")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.SEND_PAYMENT_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }

                url.contains("/user/getPendingAmt") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/user/getPendingAmt")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.PENDING_AMOUNT_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }

                url.contains("/getStoredCards") -> {
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getStoredCards")
                    EventLogger.addEvent(
                        context!!,
                        com.meltevia.loadcell.Constants.Event.GET_STORED_CARDS_RESPONSE,
                        map
                    )
                    baseViewPresenter.handleNetworkError()
                }

            }
        } catch (e: Exception) {
            // Reached after a failure in any branch; nothing is rethrown and no presenter method
            // runs.
            e.printStackTrace()
        }
    }

    /**
     * Sends a GET to the camera-start path with order_id and, when present, session_id. No
     * timestamp is stored and no handler branch matches this path. With session "abc" the URL
     * becomes <PI_URL>/startCam?order_id=<order>&session_id=abc.
     */
    fun startCamera() {
        Log.d("api call", "start camera call")
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)

        EventLogger.addEvent(context!!, com.meltevia.loadcell.Constants.Event.START_CAM, HashMap())

        var url =
            sp.getString("PI_URL") + "/startCam" + "?order_id=" + sp.getString("order_id")
        // When session_id is non-empty, the whole URL is rebuilt with it rather than extended.
        if (sp.getString("session_id").length > 0) {
            url =
                sp.getString("PI_URL") + "/startCam" + "?order_id=" + sp.getString("order_id") + "&session_id=" + sp.getString(
                    "session_id"
                )
        }
        val network = NetworkCall()
        // Timeouts here are 60 and 10, unlike the matching pairs every other request passes.
        network.getRequest(url, this, 60, 10)
    }

    /**
     * Posts the JSON object to a fixed host instead of the stored PI_URL base. session_id is the
     * first query parameter, so it is joined with "?".
     */
    fun getPendingAmt(data: JSONObject) {
       this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)

        var url: String = "https://preprod-api.example/user/getPendingAmt"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.PENDING_AMOUNT_REQUEST,
            HashMap()
        )
        // Stored under the same path string the response and error branches pass to
        // getTimeDifference; renaming one without the other breaks that pairing.
        sp.addString("/user/getPendingAmt", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        // Timeouts are 30 and 30 here, shorter than the 60-second pairs used by the eligibility,
        // debit, initiate, card and link requests.
        network.postRequest(url, data.toString(), this, 30, 30)
    }

    /**
     * Posts the array as JSON text; olaEligibility, olaDebit and lazyPayInitiate follow the same
     * shape with their own path, event and timestamp key.
     */
    fun lazyPayEligibility(data: JSONArray) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/LazyPayEligibility"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.LAZYPAY_ELIGIBITY_REQUEST,
            HashMap()
        )
        sp.addString("/LazyPayEligibility", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        // The callback passed is this model, so the result arrives in handleResponse or
        // handleError under the LazyPayEligibility branch.
        network.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * mobile is the first query parameter, so session_id is joined with "&". The phone value is
     * concatenated as given, without URL encoding. Phone "123" and session "abc" give
     * <PI_URL>/getStoredCards?mobile=123&session_id=abc.
     */
    fun getStoredCards(phone: String) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/getStoredCards" + "?mobile=" + phone
        if (sp.getString("session_id").length > 0) {
            url += "&session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.GET_STORED_CARDS_REQUEST,
            HashMap()
        )
        sp.addString("/getStoredCards", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        // A GET with no body; all input travels in the query string.
        network.getRequest(url, this, 60, 60)
    }

    /**
     * The answer reaches updateOlaEligibility through the matching branch in handleResponse.
     */
    fun olaEligibility(data: JSONArray) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/olaEligibility"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.OLA_ELIGIBITY_REQUEST,
            HashMap()
        )
        sp.addString("/olaEligibility", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * The answer reaches updateOlaDebit; on error the shared map keeps the RD of the last
     * successful response.
     */
    fun olaDebit(data: JSONArray) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/olaDebit"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.OLA_DEBIT_REQUEST,
            HashMap()
        )
        sp.addString("/olaDebit", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * The answer reaches updateLpInitiate through the branch that matches this path.
     */
    fun lazyPayInitiate(data: JSONArray) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/LazyPayInitiate"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.LAZYPAY_INITIATE_REQUEST,
            HashMap()
        )
        sp.addString("/LazyPayInitiate", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * Posts the string body unchanged, not as JSON text built from an object or array, and goes to
     * the fixed host, not PI_URL. handleResponse turns its answer into a Boolean.
     */
    fun olaLinkStatus(data: String) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)

        var url: String = "https://preprod-api.example/payment/ola/islinked"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.OLA_LINK_STATUS_REQUEST,
            HashMap()
        )
        sp.addString("/payment/ola/islinked", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.postRequest(url, data, this, 60, 60)
    }

    /**
     * Sends everything as query parameters of a GET: order_id, the payment argument, user_id from
     * the stored user_phone, pre_auth from user_preauth_amt, then session_id when present. Values
     * are concatenated without encoding, so a payment string containing "&" or a space changes the
     * query.
     */
    fun sendPaymentGateway(payment: String) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        val orderID = sp.getString("order_id")
        val userId = sp.getString("user_phone")
        val preAuth = sp.getString("user_preauth_amt")
        var url =
            sp.getString("PI_URL") + "/updatePaymentGateway" + "?order_id=" + orderID + "&payment=" + payment + "&user_id=" + userId + "&pre_auth=" + preAuth
        if (sp.getString("session_id").length > 0) {
            url += "&session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.SEND_PAYMENT_REQUEST,
            HashMap()
        )
        sp.addString("/updatePaymentGateway", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.getRequest(url, this, 60, 60)
    }

    /**
     * Logs a request event and stores a timestamp, but neither handleResponse nor handleError has
     * a branch for this path. The result therefore reaches neither the presenter nor a response
     * event.
     */
    fun sendRazorpaySuccessStatus(data: JSONArray) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)

        var url = sp.getString("PI_URL") + "/razorpaySuccess"
        if (sp.getString("session_id").length > 0) {
            url += "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.RAZORPAY_SUCCESS_STATUS_REQUEST,
            HashMap()
        )
        sp.addString("/razorpaySuccess", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.postRequest(url, data.toString(), this, 30, 30)
    }

    /**
     * Produces the same URL shape as the success method: the failure path alone, or that path plus
     * "?session_id=<id>" when a session is stored.
     */
    fun sendRazorpayFailureStatus(data: JSONArray) {
        this.sp =
            com.meltevia.loadcell.Utils.SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/razorpayFailure"
        if (sp.getString("session_id").length > 0) {
            url =
                sp.getString("PI_URL") + "/razorpayFailure" + "?session_id=" + sp.getString(
                    "session_id"
                )
        }
        EventLogger.addEvent(
            context!!,
            com.meltevia.loadcell.Constants.Event.RAZORPAY_FAILURE_STATUS_REQUEST,
            HashMap()
        )
        // As with the success method, this timestamp is stored but no handler branch reads it
        // back.
        sp.addString("/razorpayFailure", CommonUtil.getTimeStampinString())
        val network = NetworkCall()
        network.postRequest(url, data.toString(), this, 30, 30)
    }
}
