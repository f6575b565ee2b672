/*
 * Handles the open-door tap. It starts the camera on a background thread, logs a doors-selected
 * event with empty data and cancels the fragment's countdown. It then starts the button's progress
 * animation, sets up the carousel and view pager, and begins the door check. The camera start runs
 * alongside these steps, and its exceptions are only printed.
 */
package com.meltevia.loadcell.Door.view

import android.view.View
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import org.jetbrains.anko.doAsync
import java.util.HashMap

/**
 * Handles Open Door button click
 */
class OpenDoorClickListener(fragment : DoorOpenFragment) : View.OnClickListener{
    private var fragment : DoorOpenFragment
    init {
        this.fragment = fragment
    }

    override fun onClick(v: View?) {
        fragment.doAsync {
            try {
                fragment.doorOpenModel.startCamera()
            }catch (e : java.lang.Exception){
                e.printStackTrace()
            }
        }

        var eventData : HashMap<String, Any> = HashMap()
        // context!! throws if the fragment is not attached when the button is tapped.
        EventLogger.addEvent(fragment.context!!, Event.DOORS_SELECTED, eventData)

        // Throws if the fragment's countDownTimer was never set.
        fragment.countDownTimer!!.cancel()

        fragment.requireView().findViewById<CircularProgressButton>(R.id.open_door).startAnimation()

        //carousel init
        fragment.carouselInit()
        fragment.setupViewPager()

        //check door status
        fragment.checkDoor()
    }
}
