/*
 * Sends GET requests for a refill flow and hands each reply to RefillPresenter. Most request
 * methods build their URL from the stored "PI_URL" base and add a session_id query parameter only
 * when the stored session id is non-empty. The capture-status ping uses a fixed host together with
 * the stored imei. handleResponse routes replies by path fragment to the matching update method.
 * If reading or forwarding a reply fails, it falls back to handleError, which routes by the same
 * fragments to the matching error method with a fixed message.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class RefillModel(context: Context, @Transient private val baseViewPresenter : RefillPresenter): BaseModel(context, baseViewPresenter),BaseModelPresenter {
    lateinit var sp : SharedPreferenceHelper
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // Routing looks only at the path fragment, not at the base URL, so any URL containing
            // one of these fragments matches. A body or update that fails is reported as that
            // path's error; a null url throws and is swallowed, and the presenter is not notified.
            if (url!!.contains("/incrementalRefill")){
                val res = response.body()!!.string()
                baseViewPresenter.updateRefillResponse(res)
            }else if (url.contains("/updateSkus")){
                val res = response.body()!!.string()
                baseViewPresenter.updateSkuResponse(res)
            }else if (url.contains("/isDoorOpen")){
                val res = response.body()!!.string()
                baseViewPresenter.updateCheckDoorResponse(res)
            }else if (url.contains("/status/capture")){
                val res = response.body()!!.string()
                baseViewPresenter.updatePingCapture(res)
            }
        }catch (e : Exception){
            e.printStackTrace()
            handleError(e.message, url)
        }
    }

    /**
     * Ignores the text in o and gives each path its own fixed message; a URL that matches none of
     * the fragments produces no callback.
     */
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            if (url!!.contains("/incrementalRefill")){
                baseViewPresenter.handleRefillError("Refill Failed")
            }else if (url.contains("/updateSkus")){
                baseViewPresenter.handleUpdateSkuError("Sku update failed")
            }else if (url.contains("/isDoorOpen")){
                baseViewPresenter.handleCheckDoorError("Open door check failed")
            }else if (url.contains("/status/capture")){
                baseViewPresenter.handlePingCaptureError("Cannot reach server")
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }
    /**
     * With refillId "42" and a stored session "s1", the URL becomes
     * <PI_URL>/incrementalRefill?refill_id=42&session_id=s1. With an empty session the
     * "&session_id=" part is dropped. The reply is passed to updateRefillResponse.
     */
    fun refillRequest(refillId : String){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = "${sp.getString("PI_URL")}/incrementalRefill"+"?refill_id="+refillId
        if (sp.getString("session_id").length>0){
            url = "${sp.getString("PI_URL")}/incrementalRefill"+"?refill_id="+refillId+"&session_id="+sp.getString("session_id")
        }
        Log.d("api call","refill request")
        NetworkCall().getRequest(url, this@RefillModel, 60, 60)
    }
    /**
     * Neither handleResponse nor handleError has a branch for "/refillInventoryCheck", so the
     * reply or error of this call reaches the presenter from this class by no path.
     */
    fun checkInventory(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = "${sp.getString("PI_URL")}/refillInventoryCheck"
        if (sp.getString("session_id").length>0){
            url = "${sp.getString("PI_URL")}/refillInventoryCheck"+"?session_id="+sp.getString("session_id")
        }
        Log.d("api call","check inventoy call")
        NetworkCall().getRequest(url, this@RefillModel, 15, 15)
    }
    /**
     * The session_id is joined with "?" because this path has no other query parameters; the reply
     * goes to updateSkuResponse.
     */
    fun updateSku(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = "${sp.getString("PI_URL")}/updateSkus"
        if (sp.getString("session_id").length>0){
            url = "${sp.getString("PI_URL")}/updateSkus"+"?session_id="+sp.getString("session_id")
        }
        Log.d("api call","update sku call")
        NetworkCall().getRequest(url, this@RefillModel, 30, 60)
    }
    /**
     * The reply goes to updateCheckDoorResponse; a failure goes to handleCheckDoorError with "Open
     * door check failed".
     */
    fun checkDoorOpen(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = "${sp.getString("PI_URL")}/isDoorOpen"
        if (sp.getString("session_id").length>0){
            url = "${sp.getString("PI_URL")}/isDoorOpen"+"?session_id="+sp.getString("session_id")
        }
        Log.d("api call","check door open call")
        NetworkCall().getRequest(url, this@RefillModel, 15, 15)
    }
    /**
     * This URL does not use PI_URL. The imei and type=tab are always sent, so session_id is joined
     * with "&" because the query already exists. A failure reaches the presenter as "Cannot reach
     * server".
     */
    fun getStatusCapture(){
        Log.d("api call","ping capture call")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = "https://pre-prod-api.shop.example/status/capture?imei=${sp.getString("imei")}&type=tab"
        if (sp.getString("session_id").length>0){
            url = "https://pre-prod-api.shop.example/status/capture?imei=${sp.getString("imei")}&type=tab&session_id="+sp.getString("session_id")
        }
        NetworkCall().getRequest(url, this@RefillModel, 5, 5)
    }

}
