package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.TextView

import com.meltevia.loadcell.Adapter.PopulationListener

/**
 * Binds one "Door N" card. A tap opens that door, unless another door is still open.
 */
internal class DoorPopulationListener(private val fragment: SettingsDoorFragment) : PopulationListener<String> {
    override fun populateFrom(view: View, position: Int, item: String, views: Array<View?>?) {
        val doorNoText = views!![0] as TextView
        doorNoText.text = item
        doorNoText.setOnClickListener {
            if (!fragment.isDoorSelected) {
                fragment.door_id = item.substringAfter("Door ").toInt()
                fragment.selectedDoor()
            }
        }
    }
}
