/*
 * Shows the activity's error panel with a fixed technical-issue message when the refill screen
 * hits a network error, then starts a three-second NetworkErrorTimer that resets to setup. Unlike
 * the other runnables, it hides only the fragment's payment layout and leaves the toolbar and
 * navigation as they are.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class NetworkErrorRunnable(val fragment: RefillSlotFragment): Runnable{
    override fun run() {
        try {
            (fragment.activity!! as MainActivity).showError()
            fragment.requireView().findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.INVISIBLE
            fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text = "We are facing some technical issues \n\n Please try again later"
            fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
            fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility=View.INVISIBLE
            fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background=fragment.resources.getDrawable(R.drawable.empty_verification_failed,null)

            // Stored in networkErrorTimer, not errorTimer as in the other runnables; three seconds
            // with 1 s ticks.
            fragment.networkErrorTimer = NetworkErrorTimer(this,3*1000,1000).start()
        }catch (e: Exception){
            // A failure here, such as a null activity at the !! cast or no view at requireView, is
            // only printed. Nothing is retried, and the timer is not started when an earlier step
            // throws.
            e.printStackTrace()
        }
    }
}
