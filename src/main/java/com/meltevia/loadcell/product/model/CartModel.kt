/*
 * Handles the cart request. getCartData logs a request event, saves the send time under the path
 * key and POSTs the given body to PI_URL + "/updateProposedJson". When the network layer calls
 * back handleResponse for that path, it logs the elapsed time (RT) and the body (RD), then
 * forwards the raw body to CartPresenter.updateCartData. Errors go to handleCartError.
 */
package com.meltevia.loadcell.product.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.presenter.CartPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

class CartModel(context: Context, private val baseViewPresenter: CartPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * This map is shared across responses, so RT and RD are overwritten on each call rather than
     * rebuilt.
     */
    var map:HashMap<String,Any> = HashMap()
    lateinit var sp:SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                url!!.contains("/updateProposedJson") -> {
                    // A response body can be read only once, so it is kept in res and used for
                    // both the log and the presenter.
                    val res: String = response.body()!!.string()
                    // The elapsed time is measured from the timestamp that getCartData stored
                    // under the same path key, so getCartData must run first.
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/updateProposedJson")
                    map["RD"] = res
                    EventLogger.addEvent(getContext()!!, Event.GET_CART_DATA_RESPONSE,map)
                    baseViewPresenter.updateCartData(res)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        try {
            baseViewPresenter.handleCartError()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun getCartData(data: String) {
        Timber.d("getCartData call")
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = sp.getString("PI_URL")+"/updateProposedJson"
        // For example, with imei 123, user_phone 555 and session_id abc, the URL becomes
        // <PI_URL>/updateProposedJson?imei=123&userId=555&session_id=abc.
        url += "?imei=" + sp.getString("imei")+ "&userId=" +sp.getString("user_phone")
        if (sp.getString("session_id").isNotEmpty()) {
            url  += "&session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(getContext()!!, Event.GET_CART_DATA_REQUEST,HashMap())
        // The start time is stored before sending, so a fast response still finds it when
        // computing RT.
        sp.addString("/updateProposedJson",CommonUtil.getTimeStampinString())
        // Passing this as the callback routes results to handleResponse or handleError.
        NetworkCall().postRequest(url, data,this, 15L, 15L)
    }

}
