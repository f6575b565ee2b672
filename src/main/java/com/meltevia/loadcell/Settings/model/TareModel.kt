/*
 * Sends tare commands to the device service at the stored PI_URL, either for one tray or for all
 * trays, using this model as the network callback. It passes raw responses, or a fixed failure
 * message, to TarePresenter.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Settings.presenter.TarePresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class TareModel(context: Context, @Transient private val baseViewPresenter: TarePresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter{

    lateinit var sp : SharedPreferenceHelper

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // "/tareTray" must be tested first because "/tare" is a substring of it. Any other
            // URL, which in practice is /tare, goes to updateTareAllResponse.
            if (url!!.contains("/tareTray")){
                val res = response.body()!!.string()
                baseViewPresenter.updateTareResponse(res)
            }else{
                val res = response.body()!!.string()
                baseViewPresenter.updateTareAllResponse(res)
            }

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Every failure reports the same "Tare Failed" text, whichever of the two calls caused it.
     */
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            baseViewPresenter.handleTareError("Tare Failed")
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun tareSingleTray(trayno:String){
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url="${sp.getString("PI_URL")}/tareTray?tray_id="+trayno
        if(sp.getString("session_id").length>0){
            // With a session the whole URL is rebuilt. For example, tray 3 gives PI_URL +
            // "/tareTray?tray_id=3&session_id=" followed by the stored id.
            url = "${sp.getString("PI_URL")}/tareTray?tray_id="+trayno+"&session_id="+sp.getString("session_id")
        }
        Log.d("api call","tare request")
        val netWorkGetCall = NetworkCall()
        netWorkGetCall.getRequest(url, this@TareModel, 15L, 15L)
    }

    fun tareAllTray(){
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url="${sp.getString("PI_URL")}/tare"
        if(sp.getString("session_id").length>0){
            url = "${sp.getString("PI_URL")}/tare"+"?session_id="+sp.getString("session_id")
        }
        Log.d("api call","tare request")
        val netWorkGetCall = NetworkCall()
        // Tare-all passes timeout values of 100 and 500, far above the 15 and 15 used for a single
        // tray.
        netWorkGetCall.getRequest(url, this@TareModel, 100L, 500L)
    }
}
