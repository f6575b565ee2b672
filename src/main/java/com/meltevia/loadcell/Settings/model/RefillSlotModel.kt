/*
 * Drives the refill screen's calls to the device service. Each request method reads the base URL
 * and session id from the "Load_cell_data" preferences, logs a request event, stores the send time
 * under the endpoint path and starts the call with this model as callback. handleResponse and
 * handleError then pick the endpoint by URL substring, log the elapsed time through the same path
 * key, and pass the body or the failure to RefillSlotPresenter. The map field carries event data
 * from these handlers into EventLogger.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Settings.presenter.RefillSlotPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONArray

class RefillSlotModel(context: Context,@Transient private val baseViewPresenter: RefillSlotPresenter): BaseModel(context, baseViewPresenter), BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    /**
     * This one map is reused for every response and error event and is never cleared, so an event
     * can still hold keys from an earlier one. For example, a failed /startRefill logs the RD left
     * by the last successful response.
     */
    var map: HashMap<String, Any> = hashMapOf()


    /**
     * Routes a success by the path contained in the request URL. A null url, a null body, or any
     * exception thrown while logging or inside a presenter callback is printed and then turned
     * into handleNetworkError.
     */
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {

            // The body is read once into res, because an OkHttp body stream can be consumed only
            // once, and res is then used for both the log entry and the presenter.
            val res = response.body()!!.string()

            if (url!!.contains("/isDoorOpen")) {
                // getTimeDifference is given the same path key that checkDoorOpen stored its
                // timestamp under, so the two strings must stay identical.
                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/isDoorOpen")
                map["RD"] = res
                EventLogger.addEvent(getContext()!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)

                baseViewPresenter.updateCheckDoorResponse(res)

            }else if (url.contains("/startRefill")){
                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/startRefill")
                map["RD"] = res
                EventLogger.addEvent(getContext()!!, Event.START_REFILL_RESPONSE, map)

                baseViewPresenter.updateStartRefillResponse(res)

            }else if (url.contains("/completeRefill")){

                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/completeRefill")
                map["RD"] = res
                EventLogger.addEvent(getContext()!!, Event.COMPLETE_REFILL_RESPONSE, map)
                baseViewPresenter.updateRefillStatusResponse(res)
            }else if (url.contains("/getImageUrl")){
                // Image-list events use the key names ResponseTime and ResponseData instead of RT
                // and RD.
                map["ResponseTime"] = CommonUtil.getTimeDifference(getContext()!!, "/getImageUrl")
                map["ResponseData"] = res
                EventLogger.addEvent(getContext()!!, Event.GET_IMAGE_URL_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateGetImageUrlListResponse(res)
            }
        }catch (e:Exception){
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }

    /**
     * Failures log only a response time, never data. An image-list failure has its own presenter
     * handler, while the other three endpoints share handleNetworkError. Exceptions raised here
     * are printed and not reported further.
     */
    override fun handleError(o: String?, url: String?) {
        super.handleError(o, url)
        try {
            if (url!!.contains("/isDoorOpen")) {
                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/isDoorOpen")
                EventLogger.addEvent(getContext()!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)

                baseViewPresenter.handleNetworkError()

            }else if (url.contains("/startRefill")){
                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/startRefill")
                EventLogger.addEvent(getContext()!!, Event.START_REFILL_RESPONSE, map)

                baseViewPresenter.handleNetworkError()


            }else if (url.contains("/completeRefill")){
                map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/completeRefill")
                EventLogger.addEvent(getContext()!!, Event.COMPLETE_REFILL_RESPONSE, map)
                baseViewPresenter.handleNetworkError()

            }else if (url.contains("/getImageUrl")){
                map["ResponseTime"] = CommonUtil.getTimeDifference(getContext()!!, "/getImageUrl")
                EventLogger.addEvent(getContext()!!, Event.GET_IMAGE_URL_RESPONSE_FAILED, map)
                baseViewPresenter.handleGetImageUrlListError()
            }
        }catch (e:java.lang.Exception){
            e.printStackTrace()

        }
    }

    fun checkDoorOpen(){

        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url="${sp.getString("PI_URL")}/isDoorOpen"

        // The session id is added only when it is non-empty. It is joined with "?" here because
        // this URL has no query yet; requests that already carry parameters join it with "&"
        // instead.
        if(sp.getString("session_id").length>0){
            url += "?session_id="+sp.getString("session_id")
        }

        EventLogger.addEvent(getContext()!!, Event.CHECK_DOOR_OPEN_REQUEST, hashMapOf())
        // request time, keyed by path, for measuring the response time
        sp.addString("/isDoorOpen",
            CommonUtil.getTimeStampinString()
        )

        val netWorkGetCall = NetworkCall()
        // The two timeout arguments are 15 here, while the refill and image-list calls pass 60.
        netWorkGetCall.getRequest(url, this@RefillSlotModel,
            15L,
            15L)

    }

    /**
     * slot is sent as refill_id and the stored agent phone as refilled_by, both concatenated into
     * the query exactly as they are.
     */
    fun startRefillCall(slot:String){

        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        val refillMobile = sp.getString("refill_agent_phone")
        var url="${sp.getString("PI_URL")}/startRefill?refill_id="+slot+"&refilled_by="+refillMobile
        if(sp.getString("session_id").length>0){
            url += "&session_id="+sp.getString("session_id")
        }
        EventLogger.addEvent(getContext()!!, Event.START_REFILL_REQUEST, hashMapOf())
        // request time, keyed by path, for measuring the response time
        sp.addString("/startRefill",
            CommonUtil.getTimeStampinString()
        )

        val netWorkGetCall = NetworkCall()
        netWorkGetCall.getRequest(url, this@RefillSlotModel,
            60L,
            60L)

    }
    /**
     * Unlike the other requests, this one logs no request event and stores no timestamp.
     */
    fun checkInventory(){

        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url="${sp.getString("PI_URL")}/refillInventoryCheck"
        if(sp.getString("session_id").length>0){
            url += "?session_id="+sp.getString("session_id")
        }
        val netWorkGetCall = NetworkCall()
        netWorkGetCall.getRequest(url, this@RefillSlotModel,
            15L,
            15L)
    }

    /**
     * data is serialised with toString and sent as the POST body. refill_started and
     * refill_agent_phone are read from preferences that this class never writes.
     */
    fun completeRefill(data:JSONArray, refillId:String){

        sp = SharedPreferenceHelper("Load_cell_data", getContext())

        val refill_started = sp.getString("refill_started")
        val refill_agent_phone = sp.getString("refill_agent_phone")

        var url="${sp.getString("PI_URL")}/completeRefill?refill_id="+refillId+"&refill_started="+refill_started+"&mobile="+refill_agent_phone
        if(sp.getString("session_id").length>0){
            url += "&session_id="+sp.getString("session_id")
        }
        EventLogger.addEvent(getContext()!!, Event.COMPLETE_REFILL_REQUEST, hashMapOf())
        // request time, keyed by path, for measuring the response time
        sp.addString("/completeRefill",
            CommonUtil.getTimeStampinString()
        )
        val netWorkGetCall = NetworkCall()
        netWorkGetCall.postRequest(url, data.toString(), this@RefillSlotModel,
            60L,
            60L
        )

    }

    /**
     * This URL gets no session_id, unlike the other requests.
     */
    fun getImageUrlList(){
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        val url="${sp.getString("PI_URL")}/getImageUrl"
        EventLogger.addEvent(getContext()!!, Event.GET_IMAGE_URL_REQUEST, hashMapOf())
        // request time, keyed by path, for measuring the response time
        sp.addString("/getImageUrl",
            CommonUtil.getTimeStampinString()
        )
        val netWorkGetCall = NetworkCall()
        netWorkGetCall.getRequest(url, this@RefillSlotModel,
            60L,
            60L
        )

    }

}
