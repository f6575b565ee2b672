/*
 * Switches the refill screen into the activity's shared error panel when the door check fails,
 * showing the given message with a five-second countdown. run hides the navigation, the toolbar
 * and the fragment's loader, report and main layouts. It then fills in the error views and starts
 * a CheckDoorErrorTimer, which returns to the quantity page when it ends.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class CheckDoorErrorRunnable(val fragment: RefillSlotFragment, private val s: String):
    Runnable {
    override fun run() {
        fragment.hideNavigation()
        fragment.requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).visibility= View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).visibility=View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).visibility=View.GONE

        (fragment.activity!! as MainActivity).showError()
        fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text = s
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility=View.INVISIBLE
        fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background= fragment.resources.getDrawable(R.drawable.empty_verification_failed,null)

        // The started timer is kept in errorTimer so it can be cancelled later, as
        // RefillStatusRetryClickListener does. It runs 5,000 ms in total and ticks every 1,000 ms.
        fragment.errorTimer = CheckDoorErrorTimer(this,5*1000,1000).start()
    }
}
