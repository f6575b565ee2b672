/*
 * Posts a JSON array to the LazyPay OTP validation endpoint and passes the outcome to a
 * lazyPayOtpPresenter. Before sending, lazyPayValidate stores a timestamp under the endpoint path.
 * Each callback then logs an event whose "RT" entry is computed from that same key, and only after
 * that tells the presenter.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.lazyPayOtpPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

class lazyPayOtpModel(context: Context, @Transient private val baseViewPresenter: lazyPayOtpPresenter) : BaseModel(context,baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper //SP Manager
    /**
     * This class puts only "RT" into this event payload, and each callback overwrites it before
     * logging.
     */
    var map: HashMap<String, Any> = HashMap<String, Any>()

    /** Success response **/
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                // Only the validation endpoint is handled, so a response from any other URL does
                // nothing beyond the base handling.
                url!!.contains("/LazyPayValidateOtp") -> {

                    // Reading the body can throw IOException, and the catch below routes that to
                    // the presenter's network-error callback.
                    val res = response.body()!!.string()
                    map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayValidateOtp")

                    EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_RESPONSE_RECEIVED, map)

                    baseViewPresenter.updateLpValidate(res)

                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }

    /** Error response **/
    override fun handleError(message: String?, url: String?) {
        super.handleError(message, url)
        try {
            map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayValidateOtp")

            EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_RESPONSE_FAILED, map)

            baseViewPresenter.handleNetworkError()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** LazyPay OTP validation **/
    fun lazyPayValidate(data:JSONArray){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/LazyPayValidateOtp"
        // The session id is added as a query parameter only when the stored value is non-empty.
        if(sp.getString("session_id").isNotEmpty()){
            url = "$url?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_REQUEST_SENT, HashMap<String, Any>())

        // This runs before postRequest, under the same key that both callbacks later pass to
        // getTimeDifference.
        sp.addString("/LazyPayValidateOtp", CommonUtil.getTimeStampinString())

        NetworkCall().postRequest(url,data.toString(),this@lazyPayOtpModel,60L,60L)
    }
}
