/*
 * A timed calibration screen that collects a tray number and a weight and sends them through
 * CalibrateModel, which reports back through the CalibratePresenter methods here. A single
 * 60-second CountDownTimer is shared by the submit result, the back button, the timeout and
 * onDestroyView, and each exit path cancels it or is its finish. Every outcome (success, failure,
 * parse error, back press or timeout) ends by replacing this fragment with MachineSettings, so the
 * user never stays here after a request completes.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.CalibrateModel
import com.meltevia.loadcell.Settings.presenter.CalibratePresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class CalibrateFragment : BaseFragment(), CalibratePresenter {
    override fun updateCalibrateResponse(res: String?) {
        try {
            // Cancelled first so the timeout cannot fire a second navigation while the result is
            // being handled.
            countDownTimer!!.cancel()
            val result = JSONObject(res)
            // For {"status":true} this takes the success branch, and {"status":false} reports
            // "Calibrate Failed"; a missing key or malformed text throws JSONException and lands
            // in the catch.
            val status = result.getBoolean("status")

            if (status) {
                // The toast, button, keyboard and fragment-swap work is posted to the UI thread,
                // so it is safe whichever thread delivers the response.
                activity!!.runOnUiThread { Toast.makeText(context!!,"Calibrate success",Toast.LENGTH_LONG).show()
                    (getView()!!.findViewById(R.id.calibrate_submit_button) as CircularProgressButton).stopAnimation()
                    val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(getView()!!.windowToken, 0)
                    (activity!! as MainActivity).fragmentReplace(MachineSettings()) }
            } else {
                handleCalibrateError("Calibrate Failed")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // Any parse or view failure is shown as a network error and still navigates back
            // through handleCalibrateError.
            handleCalibrateError("Network error,try after some time")
        }
    }
    /**
     * Failures also leave the screen, so a retry starts from MachineSettings with a fresh timer.
     */
    override fun handleCalibrateError(s:String) {
        try {
            activity!!.runOnUiThread { Toast.makeText(context!!,s,Toast.LENGTH_LONG).show()
            (activity!! as MainActivity).fragmentReplace(MachineSettings()) }
        }catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Built in initVariables with this fragment as its callback target, so it must not be used
     * before initVariables runs.
     */
    internal lateinit var calibrateModel: CalibrateModel
    /**
     * Nullable but set in initVariables; every later use asserts non-null.
     */
    internal var countDownTimer: CountDownTimer? = null
    override fun setLayoutId(): Int {
        return R.layout.fragment_calibrate
    }
    /**
     * No presenter is registered with the base class, since results reach this fragment through
     * calibrateModel.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        // Immersive mode is applied before the toolbar is rearranged for this screen.
        hideNavigation()
        (activity!!.findViewById(R.id.toolbar_heading) as TextView).visibility=View.VISIBLE
        (activity!!.findViewById(R.id.toolbar_heading) as TextView).text="Calibrate Process\nEnter Tray number and weight to calibrate"
        (activity!!.findViewById(R.id.cart_card) as RelativeLayout).visibility=View.GONE
        (activity!!.findViewById(R.id.logo) as ImageView).visibility=View.GONE
        (activity!!.findViewById(R.id.back_btn) as Button).visibility=View.VISIBLE
        (activity!!.findViewById(R.id.back_btn) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Stops the countdown so its onFinish does not replace the fragment again after
                // the user has left.
                countDownTimer!!.cancel()
                val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(getView()!!.windowToken, 0)
                (activity!! as MainActivity).fragmentReplace(MachineSettings()) } })
        calibrateModel= CalibrateModel(context!!,this)
        getView()!!.findViewById<CircularProgressButton>(R.id.calibrate_submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The request is sent only when both fields are non-empty; tray "3" with weight ""
                // sends nothing, and the check below turns only the weight field red.
                if(!(getView()!!.findViewById(R.id.calibrate_tray_num) as EditText).text.toString().equals("")&&!(getView()!!.findViewById(R.id.calibrate_weight) as EditText).text.toString().equals("")) {
                    // Re-applied on submit because showing the keyboard can bring the system bars
                    // back.
                    hideNavigation()
                    val tray = (getView()!!.findViewById(R.id.calibrate_tray_num) as EditText).text.toString()
                    val weight = (getView()!!.findViewById(R.id.calibrate_weight) as EditText).text.toString()
                    (getView()!!.findViewById(R.id.calibrate_submit_button) as CircularProgressButton).startAnimation()
                    calibrateModel.calibrateRequest(tray, weight)
                }
                // These checks run regardless of the send above, so each empty field is flagged on
                // its own.
                if((getView()!!.findViewById(R.id.calibrate_tray_num) as EditText).text.toString().equals("")){
                    (getView()!!.findViewById(R.id.calibrate_tray_num) as EditText).setBackgroundTintList(ColorStateList.valueOf(Color.RED))
                }
                if((getView()!!.findViewById(R.id.calibrate_weight) as EditText).text.toString().equals("")){
                    (getView()!!.findViewById(R.id.calibrate_weight) as EditText).setBackgroundTintList(ColorStateList.valueOf(Color.RED))
                }
            }  })
        getView()!!.findViewById<EditText>(R.id.calibrate_tray_num).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit resets the red warning tint to gray.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (getView()!!.findViewById(R.id.calibrate_tray_num) as EditText).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        getView()!!.findViewById<EditText>(R.id.calibrate_weight).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (getView()!!.findViewById(R.id.calibrate_weight) as EditText).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // 60000 ms total with a 1000 ms tick, so the label counts down once per second for a
        // minute.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are zero-padded to two digits: 5400 ms left gives 5, shown as
                // "00:05 sec left".
                val seconds = String.format("%02d", millisUntilFinished/1000)
                (getView()!!.findViewById(R.id.calibrate_timer) as TextView).setText("00:"+seconds+" sec left")
            }

            // On timeout the keyboard is hidden and the screen returns to MachineSettings without
            // waiting for a response.
            override fun onFinish() {
                val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(getView()!!.windowToken, 0)
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
            }
        }
        countDownTimer!!.start()
    }
    private fun hideNavigation() {
        // The flags are set only when both the window and its decor view exist, which guards calls
        // made while detached.
        if (!(activity?.window == null || activity?.window?.decorView == null)) {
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
    @SuppressLint("MissingSuperCall")
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops onTick from looking up views after the view hierarchy is gone.
        countDownTimer!!.cancel()
    }
    /**
     * Progress is shown by the submit button's animation and messages by toasts, so these base
     * hooks are left empty.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }
}
