/*
 * Switches the screen from the refill form to the activity's error view and shows the given
 * message. It hides the navigation, toolbar, loader, main layout, report panel and soft keyboard.
 * It starts a StartRefillErrorTimer with this runnable and stores the timer on the fragment. It
 * then sets up the error widgets: message text, a visible timer, and the hidden second line and
 * retry button.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class StartRefillErrorRunnable (fragment: RefillSlotFragment,message:String
) :
    Runnable {

    /**
     * Internal, so code in the module that receives this runnable can reach the fragment.
     */
    internal val fragment: RefillSlotFragment
    private val message:String
    init {//Constructor
        this.fragment = fragment
        this.message = message
    }

    override fun run() {
        fragment.hideNavigation()
        (fragment.activity as MainActivity?)!!.showError()
        fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.GONE)
        fragment.requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).setVisibility(android.view.View.GONE)
        fragment.requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).setVisibility(android.view.View.GONE)
        fragment.requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).setVisibility(android.view.View.GONE)
        // Uses the refill id field's window token to close the keyboard that may still be open
        // over that field.
        fragment.imm.hideSoftInputFromWindow(fragment.requireView().findViewById<EditText>(R.id.refill_id).windowToken, 0)
        // The timer runs 5000 ms with a tick every 1000 ms, about five ticks. The started timer
        // replaces any earlier one held in fragment.errorTimer.
        fragment.errorTimer= StartRefillErrorTimer(this,5000,1000).start()
        (fragment.activity?.findViewById(R.id.error_text1) as TextView?)?.text= message
        (fragment.activity?.findViewById(R.id.error_text2) as TextView?)?.visibility=android.view.View.INVISIBLE
        (fragment.activity?.findViewById(R.id.error_timer) as TextView?)?.visibility=android.view.View.VISIBLE
        (fragment.activity?.findViewById(R.id.error_tryagain) as Button?)?.visibility=android.view.View.INVISIBLE
        (fragment.activity?.findViewById(R.id.error_img) as ImageView?)?.background=fragment.resources.getDrawable(R.drawable.empty_verification_failed,null)

    }


}
