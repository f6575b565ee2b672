/*
 * Counts down the UPI payment window, showing the seconds left and asking paytmModel for the
 * payment status at every multiple of ten seconds. When time runs out it sets the fragment's
 * status_timer to 1 and makes one last status check.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.R
import org.json.JSONObject

class UpiStatusTimer(val fragment: UpiFragment,val data:JSONObject,val timeout:Long ,millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        if (fragment.view!!.findViewById<TextView>(R.id.paytm_timer_text) != null) {
            fragment.view!!.findViewById<TextView>(R.id.paytm_timer_text)
                .setText((millisUntilFinished / 1000).toString() + " sec left")
            // Poll the UPI payment status every 10 seconds
            if (millisUntilFinished / 1000 > 0 && (millisUntilFinished / 1000) % 10 == 0L) {
                fragment.paytmModel.upiStatus(data)
            }

        }
    }

    override fun onFinish() {
        // Set before the view check, so the flag changes even when the timer text is absent.
        fragment.status_timer = 1
        if (fragment.view!!.findViewById<TextView>(R.id.paytm_timer_text) != null) {
            fragment.view!!.findViewById<TextView>(R.id.paytm_timer_text).setText("Checking Payment Status")
            fragment.paytmModel.upiStatus(data)
        }
    }


}
