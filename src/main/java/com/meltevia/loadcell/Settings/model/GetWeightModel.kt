/*
 * Requests tray weights from the host stored under PI_URL, either for one tray or for all active
 * weights behind a door, and passes the raw reply to a GetWeightPresenter. handleResponse tells
 * the two replies apart by whether the URL contains /getTrayWeight. Errors from either request
 * reach the same handleGetWeightError callback. Both request methods reload sp and add session_id
 * only when one is stored.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Settings.presenter.GetWeightPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class GetWeightModel(context: Context, private val baseViewPresenter: GetWeightPresenter) :
        BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // Any URL without /getTrayWeight, including /getActiveWeights, falls to the
            // all-weights callback; a null url throws and is swallowed by the catch.
            if(url!!.contains("/getTrayWeight")) {
                val res: String = response.body()!!.string()
                baseViewPresenter.updateGetWeightResponse(res)
            }else{
                val res: String = response.body()!!.string()
                baseViewPresenter.updateGetAllWeightResponse(res)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // all API requests are routed to the same present error
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            // The message is fixed, so the presenter cannot tell which of the two requests failed.
            baseViewPresenter.handleGetWeightError("Get weight Failed")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getWeight(trayno: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        var url : String = sp.getString("PI_URL") + "/getTrayWeight" + "?tray_id=" + trayno

        if(sp.getString("session_id").length >0){
            val session_id : String = sp.getString("session_id")
            // Rebuilt whole when a session exists, e.g. tray 3 and session s1 give
            // PI_URL/getTrayWeight?tray_id=3&session_id=s1.
            url = sp.getString("PI_URL") + "/getTrayWeight" + "?tray_id=" + trayno+ "&session_id=" + session_id
        }


        Log.d("api call","tare request")
        NetworkCall().getRequest(url, this,
                connectTimeOut = 15,
                readTimeOut = 15)
    }

    /**
     * The door_id Int is concatenated into the query as its decimal text, e.g. 1 gives
     * /getActiveWeights?door_id=1.
     */
    fun getAllWeight(door_id :Int) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        var url : String = sp.getString("PI_URL") + "/getActiveWeights" + "?door_id=" + door_id


        if(sp.getString("session_id").length >0){
            val session_id : String = sp.getString("session_id")
            url = sp.getString("PI_URL") + "/getActiveWeights" + "?door_id=" + door_id+ "&session_id=" + session_id
        }


        Log.d("api call","tare request")
        NetworkCall().getRequest(url, this,
                connectTimeOut = 15,
                readTimeOut = 15)
    }
}
