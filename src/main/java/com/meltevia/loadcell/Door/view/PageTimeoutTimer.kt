/*
 * A countdown with no per-tick work whose finish handles a page timeout. It starts a refund check
 * for the stored phone number, hides the door layout and toolbar, and shows the timed-out layout.
 * It then starts the fragment's error page timer with case 1, and wires the try-again button to
 * cancel that timer and load a fresh DoorOpenFragment.
 */
package com.meltevia.loadcell.Door.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class PageTimeoutTimer(    fragment : DoorOpenFragment, millisInFuture : Long, countDownInterval : Long) : CountDownTimer(millisInFuture, countDownInterval) {
    private var fragment : DoorOpenFragment
    init {
        this.fragment = fragment
    }
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {

        var mob = fragment.sp.getString("user_phone")
        // The refund check is called directly, so it runs on the timer's thread, unlike the cancel
        // path, which uses doAsync.
        fragment.checkForRefund(mob)

        //disable other views
        fragment.requireView().findViewById<RelativeLayout>(R.id.door_open_layout)?.visibility =
            View.GONE
        fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.timedout_door_layout)?.visibility =
            View.VISIBLE

        //enable error page
        fragment.errorPageTimer(1)
        fragment.requireView().findViewById<Button>(R.id.door_tryagain)?.setOnClickListener {
            // The fragment's errorPageTimer is cancelled before the fragment is replaced, so that
            // countdown does not keep running after the retry.
            fragment.errorPageTimer!!.cancel()
            (fragment.activity!! as MainActivity).fragmentReplace(DoorOpenFragment())
            (fragment.activity!! as MainActivity).hideError()
        }

    }

}
