/*
 * Counts down on the door error page, showing the seconds left, and chooses its finish action by
 * caseType. Case 1 leaves for the item billing fragment and hides the error view. Case 2 marks the
 * current door as closed, returns to the door layout, repeats the door-closed reset and rechecks
 * doors after two seconds. Any other value does nothing at the end. All shared state lives in
 * DoorOpenFragment.
 */
package com.meltevia.loadcell.Door.view

import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class ErrorPageTimer(    fragment : DoorOpenFragment, caseType : Int, millisInFuture: Long, countDownInterval : Long ) : CountDownTimer(millisInFuture, countDownInterval) {
    private var fragment : DoorOpenFragment
    /**
     * Selects the finish action; only 1 and 2 have one.
     */
    private var caseType : Int
    init {
        this.fragment = fragment
        this.caseType = caseType
    }
    override fun onTick(millisUntilFinished: Long) {
        // Remaining time is floored to whole seconds and zero-padded, so 7400 ms shows as "00:
        // 07".
        var seconds: String = String.format("%02d", millisUntilFinished  / 1000)
        fragment.requireView().findViewById<TextView>(R.id.door_timer).text = "00" + ": " + seconds
    }

    override fun onFinish() {
        if(caseType == 1) {  //page timeout
            (fragment.activity!! as MainActivity).fragmentReplace(ItemBillingFragment())
            (fragment.activity!! as MainActivity).hideError()
        }

        else if(caseType == 2){
            // Marks this door so later door checks treat it as closed even though no close
            // response arrived.
            fragment.checked[fragment.door_id] = "closed";

            // The view changes are posted to the UI thread, since onFinish runs on whichever
            // thread started the timer.
            fragment.activity!!.runOnUiThread(Runnable {
                // Leave the error page for the door page before the next door is opened.
                fragment.requireView().findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.VISIBLE
                fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                fragment.toggleDoorCloseImageText(false)
                // This reset matches DoorCloseResponseRunnable: it greys the button, counts the
                // door as closed, clears both counters and hides the loader and close timer.
                fragment.buttonHolder[fragment.door_id]!!
                    .setBackgroundColor(fragment.resources.getColor(R.color.light_gray))
                fragment.doorClosedCount += 1
                fragment.openDoorcount = 0
                fragment.doorCloseAttempt = 0
                fragment.requireView().findViewById<LinearLayout>(R.id.loader)?.visibility = View.GONE

                try{
                    fragment.requireView().findViewById<TextView>(R.id.timer_door)?.visibility = View.INVISIBLE
                    fragment.close_door_timer?.cancel()
                    fragment.close_door_timer_loop?.cancel()
                } catch (e : java.lang.Exception){
                    e.printStackTrace()
                }

                // Waits two seconds before checking the doors again.
                Handler().postDelayed({
                    fragment.checkDoor()
                }, 2000)
            })
        }
    }

}
