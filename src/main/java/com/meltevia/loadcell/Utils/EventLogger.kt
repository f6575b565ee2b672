/*
 * Builds one pipe-delimited event record and passes it to FileHandler.appendEvent under
 * "EVENT_LOG". The record mixes values from the "Load_cell_data" preferences, the event, the
 * caller's map and a timestamp. Each field is written as KEY^value| in a fixed order: session,
 * event, optional order, IMEI, SYS, ENV, version, then the map entries. The timestamp comes last
 * and has no trailing pipe.
 */
package com.meltevia.loadcell.Utils

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.nueecore.Utils.services.FileHandler

class EventLogger {

    companion object {
        private var appName: String = "android"
        private lateinit var sp: SharedPreferenceHelper
        private lateinit var imei: String
        private lateinit var ver:String
        fun addEvent(context: Context, event: Event, map: HashMap<String, out Any>) {
            var finalData: String = ""
            val fh=FileHandler()
            sp = SharedPreferenceHelper("Load_cell_data", context)

            finalData = finalData + "SE^" + sp.getString("session_id") + "|"
            finalData = finalData + "EV^" + event+ "|"
            // The OD field is left out when order_id is missing, because getString returns "" for
            // a missing key.
            if (sp.getString("order_id").isNotEmpty()) {
                finalData = finalData + "OD^" + sp.getString("order_id") + "|"
            }

            imei = sp.getString("imei")
            finalData = finalData + "IMEI^" + imei+ "|"
            finalData = finalData + "SYS^" + appName+ "|"
            finalData = finalData + "ENV^preprod|"
            ver= AppUtility.getApplicationVersion(context).toString()
            finalData = finalData + "V^" + ver+ "|"
            // The entries follow HashMap iteration order, not insertion order. For example, a map
            // holding RT=120 adds "RT^120|" just before the TS field.
            map.forEach { (k , v) ->
                finalData = finalData + k+ "^" + v+ "|"
            }
            finalData=finalData+"TS^"+ CommonUtil.getTimeStampwithHyphen()
            fh.appendEvent("EVENT_LOG",finalData)
        }
    }
}
