package com.meltevia.loadcell.Settings.view

import android.widget.TextView

import com.meltevia.loadcell.R

/**
 * Asks the machine to open the selected door for the refill. It touches views, so it must run on
 * the UI thread.
 */
internal class OpenDoorRunnable(private val fragment: SettingsDoorFragment) : Runnable {
    override fun run() {
        fragment.requireView().findViewById<TextView>(R.id.opendoortv).text = "Opening door ${fragment.door_id}"
        fragment.doorOpenModel.sendDoorOpenRequest(fragment.door_id, "refill")
    }
}
