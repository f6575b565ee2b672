/*
 * Tells the user that the payment status could not be confirmed, then after a three-second
 * countdown reopens payment selection through list.openPayment. It changes the layout the same way
 * NetworkErrorRunnable does, using the same shared error views and hiding payment_layout. It also
 * stores its countdown in list.errorResetTimer, replacing whatever timer was there.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class OlaLinkFailRunnable (private val list:PaymentList):Runnable{
    override fun run() {
        try {
            (list.activity!! as MainActivity).showError()
            list.view!!.findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.INVISIBLE
            list.activity?.findViewById<TextView>(R.id.error_text1)?.text =  "Sorry! Ola is unable to confirm status.\nPlease select some other payment method"
            list.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
            list.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            list.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            list.activity?.findViewById<ImageView>(R.id.error_img)?.background = list.resources.getDrawable(R.drawable.empty_verification_failed,null)

            list.errorResetTimer = object : CountDownTimer(3000L,1000L){
                override fun onFinish() {
                    // Unlike the network-error path, this logs no event, replaces no fragment and
                    // does not call hideError itself. What the user sees next is left to
                    // openPayment.
                    list.openPayment()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Whole seconds remaining, zero-padded; 1500 ms left shows as "01".
                    val strSec = String.format("%02d", millisUntilFinished/1000)

                    list.activity?.findViewById<TextView>(R.id.error_timer)?.text =
                        "Resetting in  00:$strSec"
                }
            }
            list.errorResetTimer?.start()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
