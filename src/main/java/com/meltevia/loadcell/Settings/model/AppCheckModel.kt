/*
 * Issues three GET requests and routes their results back to an AppCheckPresenter by matching the
 * request URL. setAppVersion and getAppUpgradeStatus call a fixed host and append a stored
 * session_id when one is present. getImageUrlList calls the host saved under PI_URL and stores a
 * request timestamp so the reply handlers can log the elapsed time. NetworkCall delivers each
 * outcome to handleResponse or handleError on this object, and these choose the presenter callback
 * by a substring of the URL. Each request method first reopens the Load_cell_data preferences into
 * sp.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import timber.log.Timber

class AppCheckModel(context: Context, private val baseViewPresenter: AppCheckPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * Event payload shared by the success and failure paths of /getImageUrl; its keys are
     * overwritten on each call rather than cleared.
     */
    var map = HashMap<String,Any>()

    lateinit var sp: SharedPreferenceHelper
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {

            // A null url throws here and is swallowed by the catch, so no presenter callback runs;
            // a URL matching none of the three paths is ignored.
            if (url!!.contains("/machine/getAppUpgrade")) {
                baseViewPresenter.updateAppUpgrade(response.body()!!.string())
            }
            else if (url.contains("/machine/setAppVersion")) {
                baseViewPresenter.updateSetAppVersion(response.body()!!.string())
            }
            else if(url.contains("/getImageUrl")){
                // An OkHttp body can be read only once, so it is kept in res and reused for both
                // the logged event and the presenter.
                var res = response.body()!!.string()
                // Passes the same key under which getImageUrlList stored the request timestamp, so
                // the time is measured against that stored value.
                map["ResponseTime"] = CommonUtil.getTimeDifference(context!!,"/getImageUrl")
                map["ResponseData"] = res
                EventLogger.addEvent(context!!,Event.GET_IMAGE_URL_RESPONSE_RECEIVED,map)
                baseViewPresenter.updateGetImageUrlListResponse(res)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {


            if (url!!.contains("/machine/getAppUpgrade")) {
                baseViewPresenter.handleAppUpgrade("Error fetching upgrade details.")
            } else if (url.contains("/machine/setAppVersion")) {
                baseViewPresenter.handleSetAppVersion("Error updating current app version")
            }
            else if(url.contains("/getImageUrl")){
                map["ResponseTime"] = CommonUtil.getTimeDifference(context!!,"/getImageUrl")
                EventLogger.addEvent(context!!,Event.GET_IMAGE_URL_RESPONSE_FAILED,map)
                baseViewPresenter.handleGetImageUrlListError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setAppVersion(imei: String, ver: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        Timber.tag("api call").d("URL.setAppVersion request")

        var url = "https://pre-prod-api.shop.example/machine/setAppVersion?imei=" + imei + "&ver=" + ver

        // Only a non-empty stored session_id is appended, e.g. imei 123, ver 4 and session abc
        // give ...?imei=123&ver=4&session_id=abc.
        if(sp.getString("session_id").length >0){
            val session_id : String = sp.getString("session_id")
            url += "&session_id=" + session_id
        }

        NetworkCall().getRequest(url, this,
                connectTimeOut = 15,
                readTimeOut = 15)
    }

    fun getAppUpgradeStatus(imei: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        Timber.tag("api call").d("URL.getAppUpgradeStatus request")

        var url = "https://pre-prod-api.shop.example/machine/getAppUpgrade?imei=" + imei


        if(sp.getString("session_id").length >0){
            val session_id : String = sp.getString("session_id")
            url += "&session_id=" + session_id
        }

        NetworkCall().getRequest(url, this,
                connectTimeOut = 30,
                readTimeOut = 30)
    }

    fun getImageUrlList(){
        sp = SharedPreferenceHelper("Load_cell_data", context)

        val url = sp.getString("PI_URL") + "/getImageUrl"

        EventLogger.addEvent(context!!, Event.GET_IMAGE_URL_REQUEST, HashMap())
        // Written before the request is sent, so handleResponse and handleError find a timestamp
        // under this key.
        sp.addString("/getImageUrl", CommonUtil.getTimeStampinString())

        NetworkCall().getRequest(url, this,
                connectTimeOut = 60,
                readTimeOut = 60)
    }
}
