/*
 * Starts and polls software updates on two devices whose base addresses are read from the
 * "Load_cell_data" preferences under "PI_URL" and "camera_url". Each of the four request methods
 * builds its URL from one base plus "/doUpdate" or "/isUpdateDone" and sends a GET with this model
 * as the callback. Replies come back through handleResponse and failures through handleError. Both
 * route on the same base-plus-path pair to the matching presenter method, so a caller learns the
 * outcome only through PiUpdatePresenter. The preference helper in sp is rebuilt on every call
 * rather than kept between them.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Settings.presenter.PiUpdatePresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class PiUpdateModel(context: Context, viewPresenter : PiUpdatePresenter): BaseModel(context, viewPresenter),
    BaseModelPresenter {
    /**
     * Assigned at the start of every handler and request method, so it is always set before it is
     * read in this class.
     */
    lateinit var sp: SharedPreferenceHelper
    @Transient
    private val baseViewPresenter : PiUpdatePresenter = viewPresenter
    var map : HashMap<String, Any> = hashMapOf()

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            sp = SharedPreferenceHelper("Load_cell_data", context)
            // Branches are tried in order and the first match wins. A URL that contains both the
            // PI_URL and camera_url values, for example when one value is a prefix of the other,
            // goes to a PI branch. For a URL that matches none of the branches, the body is left
            // unread and the presenter gets no call.
            if (url!!.contains(sp.getString("PI_URL")) && url.contains("/doUpdate")){
                val res = response.body()!!.string()
                baseViewPresenter.updatePiUpdate(res)
            }else if (url.contains(sp.getString("PI_URL")) && url.contains("/isUpdateDone")){
                val res = response.body()!!.string()
                baseViewPresenter.updatePiUpdateStatus(res)
            }
            else if (url.contains(sp.getString("camera_url")) && url.contains("/doUpdate")){
                val res = response.body()!!.string()
                baseViewPresenter.updateCameraPiUpdate(res)
            }else if (url.contains(sp.getString("camera_url")) && url.contains("/isUpdateDone")){
                val res = response.body()!!.string()
                baseViewPresenter.updateCameraPiUpdateStatus(res)
            }
        }catch(e: Exception) {
            // A failed body read, a null url or a failed presenter call ends here and is only
            // logged; unlike RefillModel, this class does not pass it on to handleError, so the
            // presenter hears nothing.
            e.printStackTrace()
        }
    }

    /**
     * Uses the same routing as handleResponse but sends one fixed message to every branch, so the
     * error text in o never reaches the presenter.
     */
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            sp = SharedPreferenceHelper("Load_cell_data", context)
            if (url!!.contains(sp.getString("PI_URL")) && url.contains("/doUpdate")){
                baseViewPresenter.handlePiUpdate("Error updating machine.")
            }else if (url.contains(sp.getString("PI_URL")) && url.contains("/isUpdateDone")){
                baseViewPresenter.handlePiUpdateStatus("Error updating machine.")
            }
            else if (url.contains(sp.getString("camera_url")) && url.contains("/doUpdate")){
                baseViewPresenter.handleCameraPiUpdate("Error updating machine.")
            }else if (url.contains(sp.getString("camera_url")) && url.contains("/isUpdateDone")){
                baseViewPresenter.handleCameraPiUpdateStatus("Error updating machine.")
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }
    fun updateStatusPI(){
        Log.d("api call","updateStatusPI")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = "${sp.getString("PI_URL")}/isUpdateDone"
        NetworkCall().getRequest(url, this@PiUpdateModel, 15, 15)
    }
    fun updatePI(){
        Log.d("api call","updatePI")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = "${sp.getString("PI_URL")}/doUpdate"
        NetworkCall().getRequest(url, this@PiUpdateModel, 15, 15)
    }

    fun updateCameraPiStatus(){
        Log.d("api call","updateCameraPiStatus")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = "${sp.getString("camera_url")}/isUpdateDone"
        NetworkCall().getRequest(url, this@PiUpdateModel, 15, 15)
    }
    fun updateCameraPI(){
        Log.d("api call","updateCameraPI")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val url = "${sp.getString("camera_url")}/doUpdate"
        NetworkCall().getRequest(url, this@PiUpdateModel, 15, 15)
    }

}
