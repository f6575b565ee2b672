/*
 * Builds GET or POST requests to a set of endpoints under the stored PI_URL and routes each reply
 * back to the OtpPresenter by matching the endpoint path in the request URL. Each request method
 * records a start timestamp in SharedPreferenceHelper under the endpoint path, logs a request
 * event, and passes this object to NetworkCall as the callback. handleResponse or handleError
 * later receives the URL and picks the matching presenter method. handleResponse reads the shared
 * sp, so a request method must have run on this instance first to initialise it.
 */
package com.meltevia.loadcell.Otp.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import java.util.HashMap
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the model and as the network callback; the presenter is kept so that replies and
 * errors can be passed back to it, and it is marked transient so Gson does not serialise it.
 */
class OtpModel(
    context: Context,
    @Transient private val baseViewPresenter: OtpPresenter
) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Gson fields for the otp and status keys; no code here reads them except toString.
     */
    @SerializedName("otp")
    var otp: Int = 0

    @SerializedName("status")
    var isStatus: Boolean = false

    /**
     * Set by every request method before use; the /mpinOTP and /setMPIN branches of handleResponse
     * read flags through it, so it must already be set when those replies arrive.
     */
    lateinit var sp: SharedPreferenceHelper

    /**
     * Shared event payload reused across replies; each branch overwrites RT and RD, so it still
     * holds the previous reply's values until the next branch replaces them.
     */
    var map = HashMap<String, Any>()

    override fun toString(): String {
        return "{otp = '" + otp + "',status = '" + isStatus + "'}"
    }

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)

        try {
            // url is force-unwrapped, so the branches assume the network layer always supplies the
            // request URL.
            if(url!!.contains("/checkTrays")){
                // The /checkTrays reply goes to the presenter as raw text, while every other
                // branch parses it into a JSONObject first, so malformed JSON there reaches the
                // catch.
                var res = response.body()!!.string()

                // RT comes from the timestamp that checkTraysForDoors stored under the same path
                // key, and RD holds the reply body.
                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/checkTrays")
                map["RD"] = res

                EventLogger.addEvent(getContext()!!, Event.CHECK_TRAYS_RESPONSE, map)
                baseViewPresenter.updateCheckTrays(res)
            }
            else if(url.contains("/getMPIN")){
                var res = JSONObject(response.body()!!.string())

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/getMPIN")
                map["RD"] = res

                EventLogger.addEvent(getContext()!!, Event.OTP_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateOtpResponse(res)
            } else if(url.contains("/sendRefillOtp")){
                var res = JSONObject(response.body()!!.string())

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/sendRefillOtp")
                map["RD"] = res

                EventLogger.addEvent(getContext()!!, Event.REFILL_OTP_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateRefillOtpResponse(res)
            }else if(url.contains("/getVoiceOtp")){
                var res = JSONObject(response.body()!!.string())

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/getVoiceOtp")
                map["RD"] = res

                EventLogger.addEvent(getContext()!!, Event.IVR_OTP_RESPONSE, map)
                baseViewPresenter.updateIvrOtpResponse(res)
            }else if(url.contains("/mpinOTP")){
                var res = JSONObject(response.body()!!.string())

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/mpinOTP")
                map["RD"] = res

                // The send_mpin_otp flag saved by sendMpinOtp decides which event is logged: the
                // value otp logs the plain MPIN OTP event, and any other value logs the reset
                // variant.
                if(sp.getString("send_mpin_otp") == "otp"){
                    EventLogger.addEvent(getContext()!!, Event.MPIN_OTP_RESPONSE_RECEIVED, map)
                } else {
                    EventLogger.addEvent(getContext()!!, Event.RESET_MPIN_OTP_RESPONSE_RECEIVED, map)
                }

                baseViewPresenter.updateMPINOtpResponse(res)
            }else if(url.contains("/setMPIN")){
                var res = JSONObject(response.body()!!.string())

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/setMPIN")
                map["RD"] = res

                // Uses the submit_mpin_call flag saved by submitMPIN; only the exact value submit
                // counts as a plain submit.
                if(sp.getString("submit_mpin_call") == "submit"){
                    EventLogger.addEvent(getContext()!!, Event.SUBMIT_MPIN_RESPONSE_RECEIVED, map)
                } else {
                    EventLogger.addEvent(getContext()!!, Event.RESET_SUBMIT_MPIN_RESPONSE_RECEIVED, map)
                }

                baseViewPresenter.updateSubmitMPINResponse(res)
            }
            else if(url.contains("/getOrderByAccessCode")){
                var res = JSONObject(response.body()!!.string())

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/getOrderByAccessCode")
                map["RD"] = res

                EventLogger.addEvent(getContext()!!, Event.GET_ACCESS_CODE_ORDER_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateGetAccessCodeData(res)
            }

        } catch (e: Exception){
            // Any failure while reading or parsing the body, or a presenter call that throws,
            // lands here and is turned into the error callback for the same endpoint. The result
            // is that the presenter gets either an update or an error for each reply.
            e.printStackTrace()

            if(url!!.contains("/checkTrays")){
                baseViewPresenter.handleCheckTrayError()
            }
            else if(url.contains("/getMPIN")){
                baseViewPresenter.handleOtpError()
            } else if(url.contains("/sendRefillOtp")){
                baseViewPresenter.handleRefillOtpError()
            }else if(url.contains("/getVoiceOtp")){
                baseViewPresenter.handleIvrError()
            }else if(url.contains("/mpinOTP")){
                baseViewPresenter.handleMPINOtpError()
            }else if(url.contains("/setMPIN")){
                baseViewPresenter.handleSubmitMPINError()
            }else if(url.contains("/getOrderByAccessCode")){
                baseViewPresenter.handleAccessCodeDataError()
            }
        }
    }

    /**
     * Called for failed requests; it uses the same path order as handleResponse so that each
     * endpoint reaches its own error method, and it swallows any exception the presenter throws.
     */
    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)

        try {
            if(url!!.contains("/checkTrays")){
                baseViewPresenter.handleCheckTrayError()
            }
            else if(url.contains("/getMPIN")){
                baseViewPresenter.handleOtpError()
            } else if(url.contains("/sendRefillOtp")){
                baseViewPresenter.handleRefillOtpError()
            }else if(url.contains("/getVoiceOtp")){
                baseViewPresenter.handleIvrError()
            }else if(url.contains("/mpinOTP")){
                baseViewPresenter.handleMPINOtpError()
            }else if(url.contains("/setMPIN")){
                baseViewPresenter.handleSubmitMPINError()
            }else if(url.contains("/getOrderByAccessCode")){
                baseViewPresenter.handleAccessCodeDataError()
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    //Refill OTP request through Mobile
    fun sendRefillOtpRequest(mobileNo: String) {
        // Only this request method catches its own exceptions; in the other request methods an
        // exception from building the URL or logging reaches the caller.
        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        try {
            sp.getString("imei")

            // The mobile number is inserted as given, without URL encoding.
            var url: String = "${sp.getString("PI_URL")}/sendRefillOtp?mobile=$mobileNo"

            // session_id is appended only when it is non-empty; for example a stored value abc
            // turns the URL into .../sendRefillOtp?mobile=N&session_id=abc.
            if(sp.getString("session_id").length > 0) {
                url += "&session_id=${sp.getString("session_id")}"
            }

            EventLogger.addEvent(getContext()!!, Event.REFILL_OTP_REQUEST_SENT, HashMap())
            // Saves the start time under the endpoint path; handleResponse passes that same path
            // to getTimeDifference to fill RT.
            sp.addString("/sendRefillOtp", CommonUtil.getTimeStampinString())

            val networkCall = NetworkCall()
            networkCall.getRequest(url, this, 30, 30)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //To request Voice OTP
    fun sendIvrOTP(mobileNo: String) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        var url: String = "${sp.getString("PI_URL")}/getVoiceOtp?mobile=$mobileNo"

        if(sp.getString("session_id").length > 0) {
            url += "&session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(getContext()!!, Event.IVR_OTP_REQUEST, HashMap())
        sp.addString("/getVoiceOtp", CommonUtil.getTimeStampinString())

        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 30, 15)
    }

    fun checkTraysForDoors() {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        // The stored user_phone is sent as the user_id query parameter.
        var phone = sp.getString("user_phone")

        var url: String = "${sp.getString("PI_URL")}/checkTrays?user_id=$phone"

        if(sp.getString("session_id").length > 0) {
            url += "&session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(getContext()!!, Event.CHECK_TRAYS_REQUEST, HashMap())
        sp.addString("/checkTrays", CommonUtil.getTimeStampinString())

        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 20, 20)
    }

    //OTP request through Mobile
    fun sendOtpRequest(mobileNo: String) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        // imei is taken from preferences and added to the query next to the mobile number.
        var url: String =
            "${sp.getString("PI_URL")}/getMPIN?mobile=$mobileNo&imei=${sp.getString("imei")}"

        if(sp.getString("session_id").length > 0) {
            url += "&session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(getContext()!!, Event.OTP_REQUEST_SENT, HashMap())
        sp.addString("/getMPIN", CommonUtil.getTimeStampinString())

        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 30, 30)
    }

    //To send Mpin OTP
    fun sendMpinOtp(phone: String, page: String) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        var url: String =
            "${sp.getString("PI_URL")}/mpinOTP?mobile=$phone&imei=${sp.getString("imei")}"

        if(sp.getString("session_id").length > 0) {
            url += "&session_id=${sp.getString("session_id")}"
        }

        // Saves page for handleResponse, which compares it with otp to pick the event; page values
        // other than otp and mpin_reset_otp still send the request but log no request event.
        sp.addString("send_mpin_otp", page)

        if(page == "otp") {
            EventLogger.addEvent(getContext()!!, Event.MPIN_OTP_REQUEST_SENT, HashMap())
        } else if (page == "mpin_reset_otp") {
            EventLogger.addEvent(getContext()!!, Event.RESET_MPIN_OTP_REQUEST_SENT, HashMap())
        }

        sp.addString("/mpinOTP", CommonUtil.getTimeStampinString())

        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 30, 30)
    }

    //To submit MPIN
    fun submitMPIN(data: String, page: String) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        // The MPIN payload is sent in the POST body, not in the query string.
        var url: String = "${sp.getString("PI_URL")}/setMPIN?imei=${sp.getString("imei")}"

        sp.addString("send_mpin_otp", page)

        if(sp.getString("session_id").length > 0) {
            url += "&session_id=${sp.getString("session_id")}"
        }

        // Saves page for the /setMPIN branch of handleResponse; any value other than submit is
        // logged as a reset on both the request and the reply.
        sp.addString("submit_mpin_call", page)

        if(page == "submit") {
            EventLogger.addEvent(getContext()!!, Event.SUBMIT_MPIN_REQUEST_SENT, HashMap())
        } else {
            EventLogger.addEvent(getContext()!!, Event.RESET_SUBMIT_MPIN_REQUEST_SENT, HashMap())
        }

        sp.addString("/setMPIN", CommonUtil.getTimeStampinString())
        val networkCall = NetworkCall()
        // The reply arrives through handleResponse or handleError with this URL, which contains
        // /setMPIN.
        networkCall.postRequest(url, data, this, 30, 30)
    }

    //To Check order details for access code
    fun getAccessCodeOrderData(access_code: String) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        // The access code is inserted into the query unencoded, with imei and an optional
        // session_id after it.
        var url: String = "${sp.getString("PI_URL")}/getOrderByAccessCode?access_code=$access_code&imei=${sp.getString("imei")}"

        if(sp.getString("session_id").length > 0) {
            url += "&session_id=${sp.getString("session_id")}"
        }

        EventLogger.addEvent(getContext()!!, Event.GET_ACCESS_CODE_ORDER_REQUEST_SENT, HashMap())
        sp.addString("/getOrderByAccessCode", CommonUtil.getTimeStampinString())

        val networkCall = NetworkCall()
        networkCall.getRequest(url, this, 30, 30)
    }
}
