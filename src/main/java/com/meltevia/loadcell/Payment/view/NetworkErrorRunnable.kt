/*
 * Shows a generic technical-error screen over the payment flow and, after a three-second
 * countdown, returns the user to setup. It hides the fragment's payment_layout, fills the
 * activity's shared error views and hides the retry button. The countdown is stored in
 * list.errorResetTimer, where other PaymentList code can reach it. When it finishes, it logs
 * PAYMENT_ERROR, swaps in SetupFragment and hides the error screen.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger

class NetworkErrorRunnable (private val list:PaymentList):Runnable{
    override fun run() {
        try {
            (list.activity!! as MainActivity).showError()
            list.view!!.findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.INVISIBLE
            list.activity?.findViewById<TextView>(R.id.error_text1)?.text =  "We are facing some technical issues \n\n Please try again later"
            list.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
            list.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            list.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            list.activity?.findViewById<ImageView>(R.id.error_img)?.background = list.resources.getDrawable(R.drawable.empty_verification_failed,null)

            // The countdown runs 3000 ms with 1000 ms ticks. onTick shows whole seconds left: with
            // 2400 ms remaining, 2400/1000 = 2, formatted as "02".
            list.errorResetTimer = object : CountDownTimer(3000L,1000L){
                override fun onFinish() {
                    EventLogger.addEvent(list.context!!,Event.PAYMENT_ERROR, HashMap())
                    (list.activity!! as MainActivity).fragmentReplace(SetupFragment())
                    (list.activity!! as MainActivity).hideError()
                }

                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished/1000)

                    list.activity?.findViewById<TextView>(R.id.error_timer)?.text =
                        "Resetting in  00: $strSec"
                }
            }
            list.errorResetTimer?.start()
        }catch (e:Exception){
            // Any exception, such as !! meeting a null activity or view, is printed here. The
            // error screen then stays as far as it got, and no countdown starts.
            e.printStackTrace()
        }
    }
}
