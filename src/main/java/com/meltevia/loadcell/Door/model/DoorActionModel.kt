/*
 * Sends enable and disable requests for one door to the machine address stored in shared
 * preferences, and passes the reply body to the matching presenter method. sendDoorEnable and
 * sendDoorDisable both go through sendDoorAction, which builds the GET URL. handleResponse later
 * tells the two replies apart by whether the URL contains /enableDoor or /disableDoor, ignoring
 * case.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Door.presenter.DoorActionPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

/**
 * Enables or disables a door on the machine and routes each reply by a case-insensitive substring
 * of its URL.
 */
class DoorActionModel(context : Context, @Transient private val baseViewPresenter:DoorActionPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter{
    /**
     * Reassigned on every request in sendDoorAction, so it is read only after a request has been
     * sent.
     */
    lateinit var sp : SharedPreferenceHelper

    override fun handleResponse(response: Response, url:String?) {
        super.handleResponse(response, url)
        try {
            val res = response.body()!!.string()
            if(url!!.contains("/enableDoor",true))
                baseViewPresenter.updateDoorEnable(res)
            else if(url.contains("/disableDoor",true))
                baseViewPresenter.updateDoorDisable(res)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure reading the body, including a null body, is routed by URL: /enableDoor
            // reports an enable error, and any other URL reports a disable error.
            if(url!!.contains("/enableDoor",true))
                baseViewPresenter.handleDoorEnableError()
            else
                baseViewPresenter.handleDoorDisableError()
        }
    }

    override fun handleError(errorMsg: String?, url:String?) {
        super.handleError(errorMsg, url)
        baseViewPresenter.handleNetworkError()
    }

    fun sendDoorEnable(doorId: Int) {
        Log.d("api call","door "+doorId+" enable call")
        sendDoorAction("/enableDoor", doorId)
    }

    fun sendDoorDisable(doorId: Int) {
        Log.d("api call","door "+doorId+" disable call")
        sendDoorAction("/disableDoor", doorId)
    }

    private fun sendDoorAction(path: String, doorId: Int) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Example: a stored base B and door 2 give B/enableDoor?door_id=2, with &session_id=S
        // appended only when a session id is stored.
        var url = "${sp.getString("PI_URL")}$path?door_id=$doorId"
        if (sp.getString("session_id").isNotEmpty()) {
            url += "&session_id=${sp.getString("session_id")}"
        }
        // Both timeouts are 15, half the values DoorCloseModel passes.
        NetworkCall().getRequest(url, this, 15, 15)
    }
}
