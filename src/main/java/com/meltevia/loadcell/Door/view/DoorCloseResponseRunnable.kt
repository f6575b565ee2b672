/*
 * Resets the door screen once the current door is reported closed. It greys that door's button,
 * counts it as closed and clears the open and close-attempt counters. It then hides the loader and
 * close timer and, two seconds later, asks the fragment to check the doors again.
 */
package com.meltevia.loadcell.Door.view

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.meltevia.loadcell.R

class DoorCloseResponseRunnable(fragment : DoorOpenFragment) : Runnable {
    private var fragment : DoorOpenFragment
    init {
        this.fragment = fragment
    }
    override fun run() {
        fragment.toggleDoorCloseImageText(false)
        fragment.buttonHolder[fragment.door_id]!!
            .setBackgroundColor(fragment.resources.getColor(R.color.light_gray, null))
        fragment.doorClosedCount += 1
        fragment.openDoorcount = 0
        fragment.doorCloseAttempt = 0
        fragment.requireView().findViewById<LinearLayout>(R.id.loader)?.visibility = View.GONE

        // Timer cleanup is wrapped so that a failure here still lets the delayed recheck below be
        // scheduled.
        try{
            fragment.requireView().findViewById<TextView>(R.id.timer_door)?.visibility = View.INVISIBLE
            fragment.close_door_timer?.cancel()
            fragment.close_door_timer_loop?.cancel()
        } catch (e : java.lang.Exception){
            e.printStackTrace()
        }

        // Handler() binds to the current thread's looper, so this runnable must run on a thread
        // that has one.
        Handler().postDelayed({
            fragment.checkDoor()
        }, 2000)
    }
}
