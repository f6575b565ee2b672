/*
 * Runs a refill screen that first checks that the door is closed, then accepts a refill ID and
 * shows the result on a timed panel that returns to MachineSettings. initVariables shows a loader,
 * starts a 60-second session countdown and asks RefillModel to check the door. The model answers
 * through the RefillPresenter callbacks here: a closed door reveals the form through
 * setUpRefillPage, and submitting passes the ID to refillRequest. The outcome lands in
 * updateRefillResponse, which shows a success or failure panel. The two timer fields are shared by
 * every stage and are cancelled in onDestroyView, and all UI changes made from callbacks are
 * posted with runOnUiThread.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.RefillModel
import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

/**
 * Receives the model's results as RefillPresenter callbacks; the overrides this screen does not
 * need are left empty.
 */
class RefillFragment: BaseFragment(), RefillPresenter {

    /**
     * Built in initVariables with this fragment as its callback target, so it must exist before
     * the door check or any submit.
     */
    internal lateinit var refillModel: RefillModel
    /**
     * Session timer started in initVariables; it is cancelled by the refill result, success and
     * error handlers and by the back button once the form is shown.
     */
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Drives the 10-second countdown on the error/success panel; handleCheckDoorError replaces it,
     * while handleRefillError and handleSuccessPage start whichever instance is stored here.
     */
    internal var errorTimer: CountDownTimer? = null
    /**
     * Assigned in initVariables with the preference name "Load_cell_data".
     */
    lateinit var sp:SharedPreferenceHelper
    /**
     * Set in setUpRefillPage to force the keyboard open; other methods fetch their own local
     * InputMethodManager.
     */
    lateinit var imm:InputMethodManager

    override fun setLayoutId(): Int {
        return R.layout.fragment_refill
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return  null
    }

    /**
     * The door check is issued last, so the loader, toolbar and both timers are already in place
     * when its callback arrives.
     */
    override fun initVariables(view: View) {

        hideNavigation()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Enter Refill ID"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        // At this stage the back button does not cancel the timers; setUpRefillPage later swaps in
        // a listener that does.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
            }
        })

        // The tick shows whole seconds padded to two digits; for example, 42,500 ms left gives
        // 42500/1000 = 42, shown as "00:42 sec left", and 5,000 ms gives "00:05".
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Used for formatting digit to be in 2 digits only
                var secs =  String.format("%02d", millisUntilFinished / 1000)
                getView()!!.findViewById<TextView>(R.id.refill_timer).setText("00:" + secs + " sec left")
            }

            // If the session runs out before a result arrives, the screen returns to
            // MachineSettings and the keyboard is hidden.
            override fun onFinish() {
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
                var imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
            }
        }
        countDownTimer!!.start()


        //Timer for error page
        errorTimer = object : CountDownTimer(10000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Used for formatting digit to be in 2 digits only
                var secs =  String.format("%02d", millisUntilFinished / 1000)
                getView()!!.findViewById<TextView>(R.id.timed_out_timer).setText("00:" + secs + " sec left")
            }

            // Created here but not started; a refill result or success handler starts it.
            override fun onFinish() {
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
                (activity!! as MainActivity).hideError()
            }
        }

        // The form stays hidden behind the loader until the door check reports a closed door.
        getView()!!.findViewById<RelativeLayout>(R.id.refill_main_layout).visibility = View.GONE
        getView()!!.findViewById<LinearLayout>(R.id.refill_loader).visibility = View.VISIBLE
        refillModel = RefillModel(view.context,this)
        sp = SharedPreferenceHelper("Load_cell_data",getContext())
        // The result comes back through updateCheckDoorResponse or handleCheckDoorError.
        refillModel.checkDoorOpen()
    }

    /**
     * Called only from updateCheckDoorResponse once the door is reported closed, on the UI thread.
     */
    fun setUpRefillPage() {
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Refill Process"
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
        // Replaces the earlier back listener so that leaving now also cancels both timers before
        // navigating.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                countDownTimer!!.cancel()
                errorTimer!!.cancel()
                var imm =
                    activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
            }
        })

        // Focus goes to the ID field first so that the forced keyboard types into it.
        view!!.findViewById<EditText>(R.id.refill_id).requestFocus()
        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)


        view!!.findViewById<CircularProgressButton>(R.id.submit_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                hideNavigation()
                // An empty field is ignored without feedback; there is no trim, so input made only
                // of spaces is still sent.
                if(!view!!.findViewById<EditText>(R.id.refill_id).text.toString().equals("")){
                    var imm =
                        activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                    var refillId = view!!.findViewById<EditText>(R.id.refill_id).text.toString()
                    // The button spinner is stopped only on the success path in
                    // updateRefillResponse.
                    view!!.findViewById<CircularProgressButton>(R.id.submit_button).startAnimation()
                    refillModel.refillRequest(refillId)
                }
            }
        })

    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; it is called again before
     * each panel because a swipe can bring the bars back.
     */
    private fun hideNavigation() {
        activity!!.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }


    override fun updateSkuResponse(s: String) {
    }

    override fun handleUpdateSkuError(s: String) {
    }

    /**
     * A body that fails to parse or lacks "door_close" throws and is only logged, so the loader
     * stays on screen until the session timer ends.
     */
    override fun updateCheckDoorResponse(res : String?){
        try{
            if(JSONObject(res).getBoolean("door_close")){
                // Callbacks may arrive off the main thread, so view changes are posted to it.
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        view!!.findViewById<RelativeLayout>(R.id.refill_main_layout).visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.refill_loader).visibility = View.GONE
                        setUpRefillPage()
                    }
                })
            }else{
                // An open door reuses the door-error panel with a fixed message.
                handleCheckDoorError("Close the door before refill")
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Switches to the error panel: hides the loader, keyboard and toolbar, shows the message and
     * starts a fresh 10-second return countdown.
     */
    override fun handleCheckDoorError(s : String){
        try {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    hideNavigation()
                    view!!.findViewById<LinearLayout>(R.id.refill_loader).visibility = View.GONE
                    var imm =
                        activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.refill_error_layout).visibility =
                        View.VISIBLE
                    // The new timer is stored in the shared field, so onDestroyView and the later
                    // handlers act on this instance.
                    errorTimer = object : CountDownTimer(10000, 1000) {

                        override fun onTick(millisUntilFinished: Long) {
                            // Used for formatting digit to be in 2 digits only
                            var secs = String.format("%02d", millisUntilFinished / 1000)
                            view!!.findViewById<TextView>(R.id.timed_out_timer).setText("00:" + secs + " sec left")
                        }

                        override fun onFinish() {
                            (activity!! as MainActivity).fragmentReplace(MachineSettings())
                            (activity!! as MainActivity).hideError()
                        }
                    }
                    errorTimer!!.start()
                    view!!.findViewById<TextView>(R.id.timeout_text1).setText(s)
                    view!!.findViewById<TextView>(R.id.timeout_text1).visibility = View.VISIBLE
                    // INVISIBLE keeps the second line's space in the layout, while the try-again
                    // button is removed entirely with GONE.
                    view!!.findViewById<TextView>(R.id.timeout_text2).visibility = View.INVISIBLE
                    view!!.findViewById<TextView>(R.id.timed_out_timer).visibility = View.VISIBLE
                    view!!.findViewById<Button>(R.id.timer_tryagain).visibility = View.GONE
                }
            })
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * The session timer is cancelled first so its 60-second expiry cannot replace the result
     * panel.
     */
    override fun updateRefillResponse(res : String?){
        try {
            countDownTimer!!.cancel()
            // A true "status" leads to the success panel and then an inventory check; false, a
            // parse failure or a missing key all lead to handleRefillError("Refill failed").
            if(JSONObject(res).getBoolean("status")){
                activity!!.runOnUiThread(object : java.lang.Runnable {
                    override fun run() {
                        view!!.findViewById<CircularProgressButton>(R.id.submit_button)
                            .stopAnimation()
                        var imm =
                            activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                        handleSuccessPage("Refill is successfully completed")
                        // Runs after handleSuccessPage has posted its panel update.
                        refillModel.checkInventory()
                    }
                })
            }else{
                handleRefillError("Refill failed")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleRefillError("Refill failed")
        }
    }

    /**
     * Reuses the panel that handleCheckDoorError sets up, but starts the existing errorTimer
     * instead of creating a new one.
     */
    override fun handleRefillError(s : String) {
        try{
            countDownTimer!!.cancel()
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    hideNavigation()
                    var imm =
                        activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.refill_error_layout).visibility = View.VISIBLE
                    errorTimer!!.start()
                    view!!.findViewById<TextView>(R.id.timeout_text1).setText(s)
                    view!!.findViewById<TextView>(R.id.timeout_text1).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.timeout_text2).visibility = View.INVISIBLE
                    view!!.findViewById<TextView>(R.id.timed_out_timer).visibility = View.VISIBLE
                    view!!.findViewById<Button>(R.id.timer_tryagain).visibility = View.GONE
                }
            })
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Shares the error panel's layout and 10-second return countdown, with the message text and a
     * tick image in place of an error.
     */
    fun handleSuccessPage(s : String){
        try{
            countDownTimer!!.cancel()
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    hideNavigation()
                    var imm =
                        activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(getView()!!.getWindowToken(), 0)
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.refill_error_layout).visibility = View.VISIBLE
                    errorTimer!!.start()
                    view!!.findViewById<TextView>(R.id.timeout_text1).setText(s)
                    view!!.findViewById<TextView>(R.id.timeout_text1).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.timeout_text2).visibility = View.INVISIBLE
                    view!!.findViewById<TextView>(R.id.timed_out_timer).visibility = View.VISIBLE
                    view!!.findViewById<Button>(R.id.timer_tryagain).visibility = View.GONE
                    // Only this path swaps the panel image, so the error handlers keep whatever
                    // drawable the layout defines.
                    view!!.findViewById<ImageView>(R.id.imageView1)
                        .setBackground(resources.getDrawable(R.drawable.tick3,null))
                }
            })
        }catch (e : Exception){
            e.printStackTrace()
        }
    }


    /**
     * Both timers are cancelled here so that their callbacks, which dereference the view and the
     * activity, do not run after the view is gone.
     */
    @SuppressLint("MissingSuperCall")
    override fun onDestroyView() {
        super.onDestroyView()
        errorTimer!!.cancel()
        countDownTimer!!.cancel()
    }

    /**
     * Ping callbacks are part of RefillPresenter but have no effect on this screen.
     */
    override fun updatePingCapture(res: String) {

    }

    override fun handlePingCaptureError(s: String) {

    }

}
