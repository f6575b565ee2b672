/*
 * Sends a calibration request for one tray and weight to the host stored under PI_URL and hands
 * the reply body to a CalibratePresenter. Any successful response, whatever its URL, goes to
 * updateCalibrateResponse, and any failure goes to a single fixed error message.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Settings.presenter.CalibratePresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class CalibrateModel(context: Context, private val baseViewPresenter: CalibratePresenter) :
        BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // The whole body is read as a string; if it is absent or unreadable, the exception is
            // printed and the presenter hears nothing.
            val res : String = response.body()!!.string()
            baseViewPresenter.updateCalibrateResponse(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // all API requests are routed to the same present error
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            baseViewPresenter.handleCalibrateError("Network error,try after some time")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun calibrateRequest(trayno: String, weight: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        Log.d("api call","tare request")
        var url : String = sp.getString("PI_URL") + "/calibrate" + "?tray_no=" + trayno+"&weight="+weight
        if(sp.getString("session_id").length >0){
            val session_id : String = sp.getString("session_id")
            url = sp.getString("PI_URL") + "/calibrate" + "?tray_no=" + trayno+"&weight="+weight+"&session_id=" + session_id
        }
        NetworkCall().getRequest(url, this,
                connectTimeOut = 15,
                readTimeOut = 15)
    }
}
