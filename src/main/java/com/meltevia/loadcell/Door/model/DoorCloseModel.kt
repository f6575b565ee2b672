/*
 * Sends a close-door request for one door and hands the raw reply to the presenter, logging
 * request and reply events for doors 1 to 4. sendDoorCloseRequest records the door in door and
 * stores a timestamp under the /closeDoor preference key before sending. handleResponse uses door
 * to pick the reply event, passes that same key to CommonUtil.getTimeDifference and stores the
 * result as RT, with the body as RD. A door id outside 1 to 4 is still sent but logs no event.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

/**
 * Asks the machine whether a door is closed; the raw reply ("True" = closed) goes to the presenter.
 */
class DoorCloseModel(context : Context, @Transient private val baseViewPresenter: DoorClosePresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * Written by sendDoorCloseRequest and read by handleResponse, so when two requests overlap,
     * each reply is logged under the later door.
     */
    var door : Int = 0
    lateinit var sp : SharedPreferenceHelper
    /**
     * One map is kept across replies: RT and RD are overwritten each time, and the same object is
     * passed to every response event.
     */
    var map = HashMap<String, Any>()

    override fun handleResponse(response: Response, url: String?) {
        try {
            // A null body is turned into an exception so that it takes the same catch path as any
            // other read failure.
            val res = response.body()?.string() ?: throw NullPointerException()
            map.put("RT", CommonUtil.getTimeDifference(context!!, "/closeDoor"))
            map.put("RD", res)
            when(door) {
                1 -> EventLogger.addEvent(context!!, Event.DOOR_1_CLOSE_RESPONSE_RECEIVED, map)
                2 -> EventLogger.addEvent(context!!, Event.DOOR_2_CLOSE_RESPONSE_RECEIVED, map)
                3 -> EventLogger.addEvent(context!!, Event.DOOR_3_CLOSE_RESPONSE_RECEIVED, map)
                4 -> EventLogger.addEvent(context!!, Event.DOOR_4_CLOSE_RESPONSE_RECEIVED, map)
            }
            baseViewPresenter.updateDoorCloseResponse(res)
        } catch (e: Exception) {
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }

    override fun handleError(errorMsg: String?, url: String?) {
        baseViewPresenter.handleNetworkError()
    }

    fun sendDoorCloseRequest(doorId: Int) {
        Log.d("api call","door "+doorId+" close call")
        door = doorId
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = "${sp.getString("PI_URL")}/closeDoor?"
        if (sp.getString("session_id").isNotEmpty()) {
            url += "session_id=${sp.getString("session_id")}&"
        }
        // Example: with a session id the URL reads B/closeDoor?session_id=S&door_id=3&order_id=O;
        // without one, door_id follows the question mark directly.
        url += "door_id=$doorId&order_id=${sp.getString("order_id")}"

        when(doorId) {
            1 -> EventLogger.addEvent(context!!, Event.DOOR_1_CLOSE_REQUEST_SENT, HashMap())
            2 -> EventLogger.addEvent(context!!, Event.DOOR_2_CLOSE_REQUEST_SENT, HashMap())
            3 -> EventLogger.addEvent(context!!, Event.DOOR_3_CLOSE_REQUEST_SENT, HashMap())
            4 -> EventLogger.addEvent(context!!, Event.DOOR_4_CLOSE_REQUEST_SENT, HashMap())
        }
        // The timestamp is stored before the call, so it is already under the /closeDoor key when
        // handleResponse reads it.
        sp.addString("/closeDoor", CommonUtil.getTimeStampinString())
        // Both timeouts are 30, twice the values used for enable and disable.
        NetworkCall().getRequest(url, this, 30, 30)
    }
}
