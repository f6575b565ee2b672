/*
 * Binds each door label in a list row and handles a tap on it. The door whose number matches the
 * fragment's doorSelected gets a green border and its second row view is shown. Every other door
 * gets a black border and its second view is hidden. Tapping a label restarts the fragment's
 * countdown, stores that door as selected and calls selectedDoor so the fragment can react.
 */
package com.meltevia.loadcell.product.view

import android.util.Log
import android.view.View
import android.widget.TextView

import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.R

internal class DoorPopulationListener(private val fragment: ProductListFragment) : PopulationListener<String> {
    override fun populateFrom(
        view: View,
        position: Int,
        item: String,
        views: Array<View?>?
    ) {
        val doorNo: String
        // The views array must not be null, and it must hold the TextView at index 0 and a second
        // view at index 1, or the casts below throw.
        val doorNoText = views!![0] as TextView
        doorNoText.text = item
        // the door number is the last word of the label ("Door $door", from fillDoorList), so
        // "Door 12" gives 12
        doorNo = item.substringAfterLast(' ')
        // toInt throws NumberFormatException if the label's last word is not a whole number.
        if (doorNo.toInt() == fragment.doorSelected) {
            doorNoText.setTextColor(fragment.resources.getColor(R.color.black, null))
            doorNoText.background =
                fragment.resources.getDrawable(R.drawable.button_border_green, null)
            (views[1] as View).visibility = View.VISIBLE
        } else {
            doorNoText.setTextColor(fragment.resources.getColor(R.color.black, null))
            doorNoText.background = fragment.resources.getDrawable(R.drawable.border_black, null)
            (views[1] as View).visibility = View.GONE
        }

        doorNoText.setOnClickListener {
            Log.d("doorClick", "restart timer")
            // The safe calls skip both steps while the fragment has no timer.
            fragment.countDownTimer?.cancel()
            fragment.countDownTimer?.start()
            fragment.doorSelected = doorNo.toInt()
            fragment.selectedDoor()
        }
    }

    override fun itemClick(position: Int, mView: View) {

    }

    override fun onRowCreate(views: Array<View?>?) {
    }
}
