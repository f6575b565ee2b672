/*
 * Handles a broadcast by writing the intent's data string to the update log and then rebooting the
 * device.
 */
package com.meltevia.loadcell.Settings.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.meltevia.loadcell.MyApplication
import com.meltevia.nueecore.Utils.services.FileHandler

class UpdateReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
       // If the intent has no data, the !! throws and the reboot below never runs.
       FileHandler().appendLogs("update-log", "data in intent --- " + intent.dataString!!)
       MyApplication.getInstance().rebootDevice()
    }
}
