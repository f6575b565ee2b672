/*
 * Sends payment requests to a server whose base address is read from the "Load_cell_data"
 * preferences under "PI_URL", then routes each reply or failure back to PaytmPresenter. Each
 * request method reloads sp, appends session_id when one is stored, logs a request event, saves a
 * timestamp under the endpoint path and hands the call to a new NetworkCall with this model as the
 * callback. handleResponse and handleError choose a branch by which path the url contains, log a
 * response event built in the shared map and pass the raw reply text or a fixed error message to
 * the presenter.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.Utils.CommonUtil.Companion.getTimeDifference
import com.meltevia.loadcell.Utils.CommonUtil.Companion.getTimeStampinString
import com.meltevia.loadcell.Utils.EventLogger.Companion.addEvent
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import java.util.HashMap
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class PaytmModel(context: Context, @Transient private val baseViewPresenter: PaytmPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * Assigned at the top of each request method. The "/phonepeQR" and "/phonepeStatus" response
     * branches read it, so if no request method ran first, the access throws inside the try and is
     * swallowed by the catch.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * One map instance is reused for every response event. Branches overwrite RT and RD in place
     * rather than starting fresh, so a key set by an earlier reply stays until it is replaced.
     */
    var map: HashMap<String, Any> = HashMap<String, Any>()
    /**
     * Branches are tested in order, and the first path the url contains wins. The body is read
     * once with string(), and that same text is both logged as RD and passed to the presenter.
     * Replies from the two timeout endpoints contain none of these paths, so they match no branch
     * here. A null url or body throws and ends in the catch, which only prints the stack trace.
     */
    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                url!!.contains("/PaytmQR") -> {
                    val res = response.body()!!.string()
                    // The path key passed to getTimeDifference is the same key paytmQr stored its
                    // timestamp under, which pairs this reply with its request. Every other branch
                    // follows the same pairing.
                    map["RT"] = getTimeDifference(context!!, "/PaytmQR")
                    map["RD"] = res
                    addEvent(context!!, Event.PAYTM_QR_RESPONSE_RECEIVED, map)
                    baseViewPresenter.updateQr(res)
                }
                url.contains("/PaytmStatus") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res
                    map["RT"] = getTimeDifference(context!!, "/PaytmStatus")
                    addEvent(context!!, Event.PAYTM_STATUS_RESPONSE, map)
                    baseViewPresenter.updateStatus(res)
                }
                url.contains("/phonepeQR") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res
                    map["RT"] = getTimeDifference(context!!, "/phonepeQR")
                    // The event name follows payment_selected as it stands when the reply arrives:
                    // "googlepay", "bhim", "whatsapp" or "truecaller". Any other value, including
                    // an empty one, falls to the PHONEPE event. The presenter call is the same in
                    // every case.
                    if(sp.getString("payment_selected") == "googlepay")
                        addEvent(context!!, Event.GOOGLE_PAY_QR_RESPONSE_RECEIVED, map)
                    else if(sp.getString("payment_selected") == "bhim")
                        addEvent(context!!, Event.BHIM_QR_RESPONSE_RECEIVED, map)
                    else if(sp.getString("payment_selected") == "whatsapp")
                        addEvent(context!!, Event.WHATAPP_QR_RESPONSE_RECEIVED, map)
                    else if(sp.getString("payment_selected") == "truecaller")
                        addEvent(context!!, Event.TRUECALLER_QR_RESPONSE_RECEIVED, map)
                    else
                        addEvent(context!!, Event.PHONEPE_QR_RESPONSE_RECEIVED, map)
                    baseViewPresenter.getUpiQRResponse(res)
                }
                url.contains("/phonepeStatus") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res;
                    map["RT"] = getTimeDifference(context!!, "/phonepeStatus")
                    // The same payment_selected dispatch as the QR branch, with status event
                    // names. The reply always goes to getUpiStatus.
                    if(sp.getString("payment_selected") == "googlepay")
                        addEvent(context!!, Event.GOOGLE_PAY_STATUS_RESPONSE, map)
                    else if(sp.getString("payment_selected") == "bhim")
                        addEvent(context!!, Event.BHIM_STATUS_RESPONSE, map)
                    else if(sp.getString("payment_selected") == "whatsapp")
                        addEvent(context!!, Event.WHATAPP_STATUS_RESPONSE, map)
                    else if(sp.getString("payment_selected") == "truecaller")
                        addEvent(context!!, Event.TRUECALLER_STATUS_RESPONSE, map)
                    else
                        addEvent(context!!, Event.PHONEPE_STATUS_RESPONSE, map)
                    baseViewPresenter.getUpiStatus(res)
                }
                url.contains("/phonepeRefund") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res
                    map["RT"] = getTimeDifference(context!!, "/phonepeRefund")
                    addEvent(context!!, Event.UPI_REFUND_RESPONSE, map)
                    baseViewPresenter.getUpiRefundResponse(res)
                }
                url.contains("/PaytmAutoSendOtp") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res
                    map["RT"] = getTimeDifference(context!!, "/PaytmAutoSendOtp")
                    addEvent(context!!, Event.PAYTM_WALLET_OTP_RESPONSE, map)
                    baseViewPresenter.getWalletOtpResponse(res)
                }
                url.contains("/PaytmAutoValidateOtp") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res
                    map["RT"] = getTimeDifference(context!!, "/PaytmAutoValidateOtp")
                    addEvent(context!!, Event.PAYTM_WALLET_VALIDATE_OTP_RESPONSE, map)
                    baseViewPresenter.getValidateOtpResponse(res)
                }
                url.contains("/PaytmAutoConsult") -> {
                    val res = response.body()!!.string()
                    map["RD"] = res
                    map["RT"] = getTimeDifference(context!!, "/PaytmAutoConsult")
                    addEvent(context!!, Event.PAYTM_WALLET_CONSULT_RESPONSE, map)
                    baseViewPresenter.getConsultResponse(res)
                } url.contains("/updateOrderId") -> {
                    map["RT"] = getTimeDifference(context!!, "/updateOrderId")
                    addEvent(context!!, Event.UPDATE_ORDER_ID_RESPONSE, map)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each path maps to a fixed message for the matching presenter handler, and "/phonepeStatus"
     * shares handleStatusError with "/PaytmStatus". "/updateOrderId" and the timeout paths have no
     * branch, so their failures reach only the superclass call.
     */
    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        try {
            when {
                url!!.contains("/PaytmQR") -> {
                    baseViewPresenter.handleQrError("Paytm qr failed to generate")
                }
                url.contains("/PaytmStatus") -> {
                    baseViewPresenter.handleStatusError("Paytm status failed")
                }
                url.contains("/phonepeQR") -> {
                    baseViewPresenter.handlUpiQRError("upi qr failed")
                }
                url.contains("/phonepeStatus") -> {
                    baseViewPresenter.handleStatusError("upi status failed")
                }
                url.contains("/phonepeRefund") -> {

                    baseViewPresenter.handleUpiRefundError("upi refund failed")
                }
                url.contains("/PaytmAutoSendOtp") -> {
                    baseViewPresenter.handleWalletOtpError("otp failed")
                }
                url.contains("/PaytmAutoValidateOtp") -> {
                    baseViewPresenter.handleWalletValidateError("otp validation failed")
                }
                url.contains("/PaytmAutoConsult") -> {
                    baseViewPresenter.handleWalletConsultError("consult failed")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts data as JSON text to PI_URL + "/PaytmAutoSendOtp". The reply comes back through
     * handleResponse to getWalletOtpResponse. session_id becomes the first query parameter only
     * when the stored value is non-empty.
     */
    fun paytmWalletOtp(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/PaytmAutoSendOtp"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.PAYTM_WALLET_OTP_REQUEST, HashMap<String, Any>())
        sp.addString("/PaytmAutoSendOtp", getTimeStampinString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 60, 60)

    }
    /**
     * Builds the next order id from old_order_id plus a per-session counter stored under
     * session_id + "_ordercount". Both branches increment the counter and append it, so a stored 0
     * gives suffix "1". Example: old_order_id "A7" with a stored count of 2 saves 3 and yields
     * "A73". With an empty session_id, the counter key is just "_ordercount".
     */
    fun updateOrderId(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val oldOrderId = sp.getString("order_id")
        // The new id starts from old_order_id, not from order_id, so repeated calls append to the
        // same base instead of stacking suffixes.
        var newOrderId = sp.getString("old_order_id")
        var current_order_count:Int = sp.getInt(sp.getString("session_id")+"_ordercount")

        if(current_order_count == 0){
            newOrderId=newOrderId+"1"
            current_order_count=current_order_count+1
            sp.addInt(sp.getString("session_id")+"_ordercount", current_order_count)
        }else {
            current_order_count=current_order_count+1
            newOrderId=newOrderId+current_order_count
            sp.addInt(sp.getString("session_id")+"_ordercount", current_order_count)
        }

        // order_id is overwritten before the request is sent. oldOrderId, read earlier, still
        // holds the previous value that the query sends as order_id.
        sp.addString("order_id", newOrderId)

        // The query already holds order_id and new_order_id, so session_id is joined with "&" here
        // rather than "?".
        var url = sp.getString("PI_URL") + "/updateOrderId" + "?order_id="+oldOrderId+"&new_order_id="+newOrderId
        if (sp.getString("session_id").length > 0)
            url = url + "&session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.UPDATE_ORDER_ID_REQUEST, HashMap<String, Any>())
        sp.addString("/updateOrderId", getTimeStampinString())
        Timber.d(url)
        val call: NetworkCall = NetworkCall()
        // This is a GET, unlike the other requests. Its reply only logs UPDATE_ORDER_ID_RESPONSE
        // in handleResponse.
        call.getRequest(url, this, 60, 60)
        
    }

    fun validateWalletOtp(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/PaytmAutoValidateOtp"
        if (sp.getString("session_id").length > 0)
            // Rebuilds the whole URL instead of appending, which gives the same string the other
            // methods produce.
            url = sp.getString("PI_URL") + "/PaytmAutoValidateOtp" + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.PAYTM_WALLET_VALIDATE_OTP_REQUEST, HashMap<String, Any>())
        sp.addString("/PaytmAutoValidateOtp", getTimeStampinString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 60, 60)
    }

    fun paytmWalletConsult(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/PaytmAutoConsult"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.PAYTM_WALLET_CONSULT_REQUEST, HashMap<String, Any>())
        sp.addString("/PaytmAutoConsult", getTimeStampinString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * All UPI choices post to the same "/phonepeQR" endpoint. Only the request event name varies
     * with payment_selected, using the same fallback to PHONEPE as the response side. The reply
     * goes to getUpiQRResponse.
     */
    fun upiQR(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/phonepeQR"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        if(sp.getString("payment_selected") == "googlepay")
            addEvent(context!!, Event.GOOGLE_PAY_QR_REQUEST_SENT, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "bhim")
            addEvent(context!!, Event.BHIM_QR_REQUEST_SENT, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "whatsapp")
            addEvent(context!!, Event.WHATAPP_PAY_QR_REQUEST_SENT, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "truecaller")
            addEvent(context!!, Event.TRUECALLER_QR_REQUEST_SENT, HashMap<String, Any>())
        else
            addEvent(context!!, Event.PHONEPE_QR_REQUEST_SENT, HashMap<String, Any>())
        sp.addString("/phonepeQR", getTimeStampinString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * Same endpoint and event dispatch pattern as upiQR, but for "/phonepeStatus". The reply goes
     * to getUpiStatus.
     */
    fun upiStatus(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/phonepeStatus"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        if(sp.getString("payment_selected") == "googlepay")
            addEvent(context!!, Event.GOOGLE_PAY_STATUS_REQUEST, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "bhim")
            addEvent(context!!, Event.BHIM_STATUS_REQUEST, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "whatsapp")
            addEvent(context!!, Event.WHATAPP_STATUS_REQUEST, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "truecaller")
            addEvent(context!!, Event.TRUECALLER_STATUS_REQUEST, HashMap<String, Any>())
        else
            addEvent(context!!, Event.PHONEPE_STATUS_REQUEST, HashMap<String, Any>())
        sp.addString("/phonepeStatus", getTimeStampinString())
        val call: NetworkCall = NetworkCall()
        // The two numeric arguments are 9 here, as in paymentStatus, against 60 for the QR,
        // wallet, order and refund calls and 20 for the timeout reports.
        call.postRequest(url, data.toString(), this, 9, 9)
    }

    /**
     * Posts a refund body to "/phonepeRefund". Success goes to getUpiRefundResponse and failure to
     * handleUpiRefundError.
     */
    fun upiRefund(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/phonepeRefund"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.UPI_REFUND_REQUEST, HashMap<String, Any>())
        sp.addString("/phonepeRefund", getTimeStampinString())
        Timber.d(url + " : " + data.toString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * Unlike the UPI calls, the body here is a JSONArray serialized with toString(). The reply
     * goes to updateQr.
     */
    fun paytmQr(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/PaytmQR"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.PAYTM_QR_REQUEST_SENT, HashMap<String, Any>())
        sp.addString("/PaytmQR", getTimeStampinString())
        Timber.d(url + " : " + data.toString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 60, 60)
    }

    /**
     * Posts to a fixed absolute address rather than one built from PI_URL. The timestamp is saved
     * under "/payment/phonepe/timeout", which no response branch reads, and the reply matches no
     * branch in handleResponse or handleError.
     */
    fun sendUpiPaymentStatusTimeout(data: JSONObject)
    {
        sp = SharedPreferenceHelper("Load_cell_data",context)
        var url = "https://pre-prod-api.shop.example/payment/phonepe/timeout"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        if(sp.getString("payment_selected") == "googlepay")
            addEvent(context!!, Event.GOOGLE_PAY_TIMEOUT_STATUS_REQUEST, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "bhim")
            addEvent(context!!, Event.BHIM_TIMEOUT_STATUS_REQUEST, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "whatsapp")
            addEvent(context!!, Event.WHATAPP_TIMEOUT_STATUS_REQUEST, HashMap<String, Any>())
        else if(sp.getString("payment_selected") == "truecaller")
            addEvent(context!!, Event.TRUECALLER_TIMEOUT_STATUS_REQUEST, HashMap<String, Any>())
        else
            addEvent(context!!, Event.PHONEPE_TIMEOUT_STATUS_REQUEST, HashMap<String, Any>())
        sp.addString("/payment/phonepe/timeout", getTimeStampinString())
        Timber.d(url + " : " + data)
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this,20,20)
    }

    /**
     * Polls "/PaytmStatus" with a JSONArray body. Its reply reaches updateStatus, and its failure
     * reaches handleStatusError.
     */
    fun paymentStatus(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/PaytmStatus"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.PAYTM_STATUS_REQUEST, HashMap<String, Any>())
        sp.addString("/PaytmStatus", getTimeStampinString())
        Timber.d(url + " : " + data)
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this, 9, 9)
    }

    /**
     * Same fixed-address pattern as sendUpiPaymentStatusTimeout, but it always logs the single
     * PAYTM timeout event regardless of payment_selected.
     */
    fun sendPaytmTimeoutStatus(data: JSONArray){
        sp = SharedPreferenceHelper("Load_cell_data",context)
        var url = "https://pre-prod-api.shop.example/payment/paytm/timeout"
        if (sp.getString("session_id").length > 0)
            url = url + "?session_id=" + sp.getString("session_id")
        addEvent(context!!, Event.PAYTM_TIMEOUT_STATUS_REQUEST, HashMap<String, Any>())
        sp.addString("/payment/paytm/timeout", getTimeStampinString())
        val call: NetworkCall = NetworkCall()
        call.postRequest(url, data.toString(), this,20,20)
    }
}
