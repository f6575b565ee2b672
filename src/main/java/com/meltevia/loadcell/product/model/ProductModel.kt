/*
 * Handles the product list request. getMachineProducts logs a request event, saves the send time
 * under the path key and issues a GET to PI_URL + "/getMachineProducts". When the network layer
 * calls back handleResponse for that path, it logs the elapsed time (RT) and the body (RD), then
 * passes the raw body to ProductPresenter.updateProductList. Failures go to handleNetworkError.
 */
package com.meltevia.loadcell.product.model

import android.content.Context
import android.util.Log
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.presenter.ProductPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

class ProductModel(context: Context, private val baseViewPresenter: ProductPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * This map is reused across responses, so each response overwrites the previous RT and RD
     * values.
     */
    var map:HashMap<String,Any> = HashMap()
    lateinit var sp:SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            when {
                url!!.contains("/getMachineProducts") -> {
                    Log.d("api call","get machine products response")
                    // The body can be read only once, so the same string feeds both the log and
                    // the presenter.
                    val res: String = response.body()!!.string()
                    // RT depends on the timestamp saved by getMachineProducts under
                    // "/getMachineProducts", so that call must come first.
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/getMachineProducts")
                    map["RD"] = res
                    EventLogger.addEvent(getContext()!!, Event.GET_MACHINE_PRODUCTS_RESPONSE,map)
                    baseViewPresenter.updateProductList(res)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        try {
            baseViewPresenter.handleNetworkError()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun getMachineProducts() {
        Timber.d("get Machine ProductItemList call")
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = sp.getString("PI_URL")+"/getMachineProducts"
        if (sp.getString("session_id").isNotEmpty()) {
            // session_id is the only query parameter, so it starts with "?". For example, session
            // abc gives <PI_URL>/getMachineProducts?session_id=abc, and an empty session leaves
            // the bare path.
            url  += "?session_id=" + sp.getString("session_id")
        }

        EventLogger.addEvent(getContext()!!, Event.GET_MACHINE_PRODUCTS_REQUEST,HashMap())
        // The send time is saved before the request goes out, so the response handler can compute
        // RT.
        sp.addString("/getMachineProducts",CommonUtil.getTimeStampinString())
        // This passes 60L for both numeric arguments, where the cart request passes 15L. Results
        // arrive through this model's handleResponse or handleError.
        NetworkCall().getRequest(url, this, 60L, 60L)
    }

}
