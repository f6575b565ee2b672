/*
 * Sends door and camera requests to a device whose base URL, order and session ids come from
 * shared preferences, and routes the replies back to the presenter. Before each door call,
 * sendDoorOpenRequest and checkDoorOpen store a timestamp under the path string. When the reply
 * arrives, handleResponse passes that same string to CommonUtil.getTimeDifference, logs the result
 * and the body as an event, then gives the body to the presenter. Failures are matched to
 * presenter error handlers by the URL path.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

class DoorOpenModel(context : Context, @Transient private val baseViewPresenter:DoorOpenPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter{
    /**
     * Set by sendDoorOpenRequest and read when the reply arrives, so a second request sent before
     * the first reply overwrites which door gets logged.
     */
    var door : Int = 0
    lateinit var sp : SharedPreferenceHelper
    /**
     * Never cleared and shared by every reply, so each response overwrites RT and RD in the same
     * instance handed to EventLogger.
     */
    var map = HashMap<String, Any>()
    override fun handleResponse(response: Response, url:String?) {
        try {

            super.handleResponse(response, url)
            var path = ""
            if(url==null)
                // A null url lands in the catch block, which throws again for null, so the
                // exception leaves this method.
                throw NullPointerException()
            else if(url.contains("/isDoorOpen",true)) {

                path = "/isDoorOpen"
            }
            else if(url.contains("/openDoor",true))
                path = "/openDoor"
            else if(url.contains("/getActiveDoors",true)) {
                path = "/getActiveDoors"
            }
            // A matched /getActiveDoors or an unmatched url leaves nothing to do here.
            when(path){
                "/openDoor" ->
                {
                    // The body is read once; a null body throws and the catch reports an open-door
                    // error.
                    var res = response.body()?.string()
                    if (res == null)
                        throw NullPointerException()
                    map.put("RT", CommonUtil.getTimeDifference(context!!, "/openDoor"))
                    map.put("RD", res)
                    // A door value outside 1–4 logs no event, but the presenter still receives the
                    // body.
                    when(door) {
                        1 -> EventLogger.addEvent(context!!, Event.DOOR_1_OPEN_RESPONSE_RECEIVED, map)
                        2 -> EventLogger.addEvent(context!!, Event.DOOR_2_OPEN_RESPONSE_RECEIVED, map)
                        3 -> EventLogger.addEvent(context!!, Event.DOOR_3_OPEN_RESPONSE_RECEIVED, map)
                        4 -> EventLogger.addEvent(context!!, Event.DOOR_4_OPEN_RESPONSE_RECEIVED, map)
                    }
                    baseViewPresenter.updateDoorOpenResponse(res)
                }
                "/isDoorOpen" -> {
                    var res = response.body()?.string()
                    if (res == null)
                        throw NullPointerException()
                    map.put("RT", CommonUtil.getTimeDifference(context!!, "/isDoorOpen"))
                    map.put("RD", res)
                    EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_RESPONSE, map)
                    baseViewPresenter.updateCheckDoorResponse(res)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception thrown in the try, including one from a presenter call, is routed to
            // the error handler for the matching path; other paths are only printed.
            if(url==null)
                throw NullPointerException()
            else if(url.contains("/isDoorOpen",true))
                baseViewPresenter.handleCheckDoorError("Error checking door.")
            else if(url.contains("/openDoor",true))
                baseViewPresenter.handleOpenDoorError()
        }
    }

    override fun handleError(errorMsg: String?, url:String?) {
        super.handleError(errorMsg, url)
        try {

            var path = ""
            if(url==null)
                throw NullPointerException()
            else if(url.contains("/isDoorOpen",true))
                path = "/isDoorOpen"
            else if(url.contains("/openDoor",true))
                path = "/openDoor"
            else if(url.contains("/getActiveDoors",true))
                path = "/getActiveDoors"
            else if(url.contains("/startCam",true))
                path = "/startCam"
            else
                baseViewPresenter.handleNetworkError()
            when(path) {
                "/isDoorOpen" -> baseViewPresenter.handleCheckDoorError("We are facing technical issues please try again later.")
                "/openDoor" -> baseViewPresenter.handleOpenDoorError()
            }

        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startCamera(){
        Log.d("api call","start camera call")
        // The helper is recreated on each call, and handleResponse never uses it.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.START_CAM, HashMap())
        var url = sp.getString("PI_URL")+"/startCam"+"?order_id="+sp.getString("order_id")
        // Example: order A1 and session S give PI_URL/startCam?order_id=A1&session_id=S; an empty
        // session drops the second parameter.
        if(sp.getString("session_id").length>0)
            url = sp.getString("PI_URL")+"/startCam"+"?order_id="+sp.getString("order_id")+"&session_id="+sp.getString("session_id")
        NetworkCall().getRequest(url, this, 60, 10)
    }

    fun checkDoorOpen(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL")+"/isDoorOpen"
        if(sp.getString("session_id").length>0)
            url = sp.getString("PI_URL")+"/isDoorOpen"+"?session_id="+sp.getString(
                "session_id")
        EventLogger.addEvent(context!!, Event.CHECK_DOOR_OPEN_REQUEST, HashMap<String, Any>())
        // Written just before the call, under the same key that handleResponse passes to
        // getTimeDifference.
        sp.addString("/isDoorOpen", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 15, 15)
    }

    fun sendDoorOpenRequest(doorId: Int, order_id: String) {
        Log.d("api call","door "+doorId+" open call")
        door = doorId
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The order_id argument only picks between this stored id and refill; its own value is
        // never sent.
        val orderId =sp.getString("order_id")
        // Example: session S, door 2, empty order_id, stored order A1 give
        // PI_URL/openDoor?session_id=S&door_id=2&order_id=A1.
        var url = "${sp.getString("PI_URL")}/openDoor?"

        if (sp.getString("session_id").isNotEmpty()) {
            url += "session_id=${sp.getString("session_id")}&"
        }

        // An empty order id uses the stored order; otherwise the door is opened for a refill
        url += if (order_id.equals("", true)) {
            "door_id=$doorId&order_id=$orderId"
        }
        else
            "door_id=$doorId&order_id=refill"

        when(doorId) {
            1 -> EventLogger.addEvent(context!!, Event.DOOR_1_OPEN_REQUEST_SENT, HashMap())
            2 -> EventLogger.addEvent(context!!, Event.DOOR_2_OPEN_REQUEST_SENT, HashMap())
            3 -> EventLogger.addEvent(context!!, Event.DOOR_3_OPEN_REQUEST_SENT, HashMap())
            4 -> EventLogger.addEvent(context!!, Event.DOOR_4_OPEN_REQUEST_SENT, HashMap())
        }

        // Stored under /openDoor so the open-door reply can measure its response time against it.
        sp.addString("/openDoor", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 30)

    }

}
