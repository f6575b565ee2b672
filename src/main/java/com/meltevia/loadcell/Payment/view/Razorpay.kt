/*
 * Shows the outcome of a Razorpay payment read from the "rp_status" entry of the "Load_cell_data"
 * preferences. "payment_error" or "payment_success" reveals a full-screen result panel and starts
 * a five-second countdown, after which the fragment is swapped for PaymentList or
 * DoorOpenFragment. initVariables must build errorTimer before paymentError or paymentSuccess
 * runs, since both start it with !!. Any other status leaves the layout untouched and no timer
 * running.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.razorpay.Checkout

class Razorpay : BaseFragment() {
  private lateinit var co : Checkout
  /**
   * Counts down the result panel; cancelled in onDestroyView so its callbacks stop once the view
   * is gone.
   */
  internal var errorTimer: CountDownTimer? = null
  override fun setLayoutId(): Int {
    return R.layout.fragment_razorpay

}

  override fun initVariables(view: View) {

    // Ticks every second for five seconds; onTick shows whole seconds left, e.g. 3000 ms remaining
    // gives "00:03 sec left".
    errorTimer = object : CountDownTimer(5000, 1000) {
      override fun onTick(millisUntilFinished: Long) {
        val strSec = String.format("%02d", millisUntilFinished / 1000)
        val tv = this@Razorpay.view!!.findViewById<TextView>(R.id.timed_out_timer)
        tv.text = "00:$strSec sec left"
      }

      override fun onFinish() {

        // Re-reads the status when the countdown ends rather than keeping the value seen at start;
        // any other value leaves this fragment on screen.
        if (sp.getString("rp_status") == "payment_error") {
          (activity!! as MainActivity).fragmentReplace(PaymentList())
        }
        else if (sp.getString("rp_status") == "payment_success"){
          (activity!! as MainActivity).fragmentReplace(DoorOpenFragment())
        }
      }
    }
    // sp is set here, after the timer object is built but before anything starts it, so onFinish
    // can read it.
    sp = SharedPreferenceHelper("Load_cell_data", context)
    if (sp.getString("rp_status") == "payment_error")
      {
        paymentError()
      }
    else if(sp.getString("rp_status") == "payment_success") {
      paymentSuccess()
    }
  }

  override fun setViewPresenter(): BaseViewPresenter? {
    return null
  }

  lateinit var sp : SharedPreferenceHelper

  /**
   * Posts to the UI thread: hides the toolbar and system bars, shows the error panel with "Payment
   * failed" and the countdown, and hides the retry button.
   */
  fun paymentError() {
      activity!!.runOnUiThread(object : Runnable {
        override fun run() {
          activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
          view!!.findViewById<RelativeLayout>(R.id.razorpay_error_layout).visibility = View.VISIBLE
          hideNavigation()
          errorTimer!!.start()
          view!!.findViewById<TextView>(R.id.timeout_text1).text = "Payment failed"
          view!!.findViewById<TextView>(R.id.timeout_text1).visibility = View.VISIBLE
          view!!.findViewById<TextView>(R.id.timeout_text2).visibility = View.INVISIBLE
          view!!.findViewById<TextView>(R.id.timed_out_timer).visibility = View.VISIBLE
          view!!.findViewById<Button>(R.id.timer_tryagain).visibility = View.GONE
        }
      })
    }

  /**
   * Same panel as paymentError, but with the success text and a tick image.
   */
  fun paymentSuccess() {
    activity!!.runOnUiThread(object : Runnable {
      override fun run() {
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.razorpay_error_layout).visibility = View.VISIBLE
        hideNavigation()
        errorTimer!!.start()
        view!!.findViewById<TextView>(R.id.timeout_text1).text = resources.getString(R.string.payment_successful)
        view!!.findViewById<TextView>(R.id.timeout_text1).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.timeout_text2).visibility = View.INVISIBLE
        view!!.findViewById<TextView>(R.id.timed_out_timer).visibility = View.VISIBLE
        view!!.findViewById<Button>(R.id.timer_tryagain).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.imageView1).background = resources.getDrawable(R.drawable.tick3, null)
      }
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    errorTimer?.cancel()
  }

  /**
   * Immersive sticky mode: the bars stay hidden and reappear only briefly on a swipe.
   */
  private fun hideNavigation() {
    activity!!.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Hide the nav bar and status bar
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_FULLSCREEN)
  }
}
