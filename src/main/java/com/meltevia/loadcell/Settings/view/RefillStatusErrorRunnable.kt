/*
 * Shows the activity's error panel with the given message after a refill-status failure, offering
 * both a five-second countdown and a try-again button. run hides the navigation, the toolbar and
 * the fragment's loaders and layouts, starts a RefillStatusErrorTimer into errorTimer, then fills
 * in the error views. Whichever comes first, the timer finishing or the button press, hides the
 * panel and opens the quantity page.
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

class RefillStatusErrorRunnable(val fragment: RefillSlotFragment, private val s: String): Runnable{
    override fun run() {
        fragment.hideNavigation()
        (fragment.activity!! as MainActivity).showError()
        fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        fragment.requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).visibility= View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).visibility=View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).visibility=View.GONE

        fragment.errorTimer  = RefillStatusErrorTimer(this,5*1000, 1000).start()

        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text =s
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility =View.INVISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility=View.VISIBLE
        fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background=fragment.resources.getDrawable(R.drawable.empty_verification_failed,null)
        // errorTimer is already set above, so the listener's cancel finds the timer this run
        // started.
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.setOnClickListener(RefillStatusRetryClickListener(this))
    }
}
