/*
 * Shows a success message on the activity's error view with a tick image, after hiding the
 * navigation and toolbar. A 4000 ms countdown with 1000 ms ticks writes the seconds left into the
 * timer text and is stored in fragment.errorTimer. When it finishes, fragment.isImageSynced
 * decides between going to MachineSettings and requesting the image URL list from the refill
 * model.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class SuccessPageRunnable (fragment: RefillSlotFragment,message:String
) :
    Runnable {

    private val fragment: RefillSlotFragment
    private val message:String
    init {//Constructor
        this.fragment = fragment
        this.message = message
    }

    override fun run() {
        fragment.hideNavigation()
        fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.GONE)
        (fragment.activity as MainActivity?)!!.showError()
        fragment.errorTimer= object : CountDownTimer(4000,1000){
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 2999 ms left gives 2 and the text "00:02 sec
                // left".
                var strSec=java.lang.String.format("%02d",millisUntilFinished/1000)
                (fragment.activity?.findViewById(R.id.error_timer) as TextView?)?.text= "00:$strSec sec left"
            }
            override fun onFinish() {
                // When the flag is already set, the image sync is treated as done: the fragment is
                // replaced with MachineSettings and the error view is hidden.
                if(fragment.isImageSynced){
                    (fragment.activity!! as MainActivity).fragmentReplace(MachineSettings())
                    (fragment.activity!! as MainActivity).hideError()
                }else{
                    // Sets the flag before starting the request, so a later finish with the flag
                    // still true navigates away instead of fetching again.
                    fragment.isImageSynced=true
                    fragment.refillSlotModel.getImageUrlList()
                }
            }

        }.start()
        (fragment.activity?.findViewById(R.id.error_text1) as TextView?)?.text= message
        (fragment.activity?.findViewById(R.id.error_text2) as TextView?)?.visibility=android.view.View.INVISIBLE
        (fragment.activity?.findViewById(R.id.error_timer) as TextView?)?.visibility=android.view.View.VISIBLE
        (fragment.activity?.findViewById(R.id.error_tryagain) as Button?)?.visibility=android.view.View.INVISIBLE
        (fragment.activity?.findViewById(R.id.error_img) as ImageView?)?.background=fragment.resources.getDrawable(R.drawable.tick3)

    }


}
