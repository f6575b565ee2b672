/*
 * Lets a user pick a four-digit MPIN, confirm it, and send it with the stored phone number and
 * imei to OtpModel.submitMPIN. The result is shown on the activity's shared error overlay.
 * initVariables sets up the screen and starts a 60-second entry countdown that returns to
 * OtpPhoneFragment. It also builds a 30-second submit timer, which starts only when a valid MPIN
 * is sent. The model answers through updateSubmitMPINResponse or handleSubmitMPINError, which stop
 * that timer and call showMpinSuccess or showNoNetworkError. Each of those starts a short
 * errorTimer whose finish moves on to ProductListFragment or SetupFragment, and cancelTimers and
 * onDestroyView stop pending timers so none fires after the screen is replaced.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

/**
 * This fragment is the OtpPresenter handed to OtpModel in initVariables, so model results arrive
 * through these overrides; here only the MPIN submit pair does any work, and the other callbacks
 * have empty bodies.
 */
class MpinSetupFragment : BaseFragment(), OtpPresenter {
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * The submit timer is cancelled first so its onFinish cannot show a second failure over this
     * result. For example, {"result":true} shows the success overlay and leads to
     * ProductListFragment after 5 s. {"result":false} shows the failure overlay and leads to
     * SetupFragment after 3 s. A body without a boolean "result" makes getBoolean throw, and the
     * catch handles that as a failure.
     */
    override fun updateSubmitMPINResponse(response: JSONObject) {
        submitTimer?.cancel()
        try {

            if(response.getBoolean("result")){

                EventLogger.addEvent(context!! , Event.MPIN_SET_SUCCESSFULL , HashMap())
                showMpinSuccess("MPIN Set Successfully\nPlease remember this MPIN for future transactions.")
            }else {
                EventLogger.addEvent(context!! , Event.MPIN_SET_FAILED , HashMap())
                showNoNetworkError("Unable to set MPIN\nTry again later")
            }

        }catch (e:Exception){
            e.printStackTrace()
            EventLogger.addEvent(context!! , Event.MPIN_SET_FAILED , HashMap())
            showNoNetworkError("Unable to set MPIN\nTry again later")
        }

    }

    override fun handleSubmitMPINError() {
        submitTimer?.cancel()
        Log.d("MPIN_OTP_ERROR" ,"timeout")
        // The overlay work is posted with runOnUiThread, so this handler can be called from a
        // non-UI thread.
        activity!!.runOnUiThread {

            EventLogger.addEvent(context!!, Event .MPIN_SET_FAILED, HashMap())

            showNoNetworkError("Unable to set MPIN\nTry again later")
        }
    }

    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun handleOtpError() {

    }

    override fun updateCheckTrays(response: String?) {

    }

    override fun handleCheckTrayError() {

    }

    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {

    }

    override fun updateGetAccessCodeData(response: JSONObject) {

    }

    override fun handleAccessCodeDataError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun handleIvrError() {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun handleMPINOtpError() {

    }

    /**
     * Set in initVariables; the timers, the result overlays and onDestroyView use it to hide the
     * soft keyboard.
     */
    lateinit var imm: InputMethodManager
    private var countDownTimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null

    private lateinit var otpModel: OtpModel

    /**
     * Holds the countdown of the result overlay shown most recently; assigning a new one does not
     * cancel the one it replaces.
     */
    private var errorTimer: CountDownTimer?= null

    private lateinit var alertCreate : AlertDialog

    private var mpinTimer : CountDownTimer ?= null
    private var submitTimer : CountDownTimer ?= null

    lateinit var speakerbox : Speakerbox


    lateinit var sp: SharedPreferenceHelper
    /**
     * Read from the "user_phone" preference in initVariables and sent as "mobile" in the submit
     * payload.
     */
    private lateinit var phone:String

    private var otpMillisFinished:Long=0

    /**
     * Besides returning the layout, this builds speakerbox from the application context, so
     * speakerbox is set before initVariables runs.
     */
    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_mpin_setup
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Calls getView()!! throughout, so it needs the fragment view to exist already. It also
     * reconfigures the activity toolbar: it shows the heading, hides the cart card and the logo,
     * and sets the back button's listener.
     */
    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context ,this)
        sp = SharedPreferenceHelper("Load_cell_data" , context)
        phone = sp.getString("user_phone")
        hideNavigation()

        (activity as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "For VIP access"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        EventLogger.addEvent(context!! , Event.MPIN_SETUP_PAGE_LOADED,HashMap<String,String>())

        // Limits how long the submitted MPIN waits for a response
        submitTimer = object : CountDownTimer(30000 , 1000){
            override fun onTick(millisUntilFinished: Long) {
                // Seconds come from integer division and are zero-padded. For example, 25,400 ms
                // left gives 25, and 5,900 ms left gives "05", so the button reads "Resetting MPIN
                // ( 05 sec )".
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                getView()!!.findViewById<Button>(R.id.submit_mpin).text = "Resetting MPIN ( "+ strSec +" sec )"

            }

            // Runs only if no response cancels it within 30 s. The submit button stays disabled,
            // and the failure overlay then leads to SetupFragment.
            override fun onFinish() {
                EventLogger.addEvent(context!! , Event.SUBMIT_MPIN_TIMEOUT ,HashMap())


                showNoNetworkError("Unable to MPIN\nTry again later")
            }

        }

        // Time allowed to enter the MPIN before returning to the phone screen
        mpinTimer = object : CountDownTimer(60000 , 1000){
            override fun onTick(millisUntilFinished: Long) {

                // For example, 42,700 ms left shows "00:42 sec left"; the label is hidden once the
                // MPIN is submitted.
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                getView()!!.findViewById<TextView>(R.id.mpin_time_out_tv)?.let {

                    it.text = "00:"+strSec+" sec left"
                }

            }

            // Time ran out before a valid MPIN was sent, so the keyboard is hidden and all timers
            // are stopped before returning to the phone entry screen.
            override fun onFinish() {
                EventLogger.addEvent(context!! , Event.MPIN_SETUP_TIMEOUT,HashMap<String,String>())

                imm.hideSoftInputFromWindow(getView()!!.findViewById<EditText>(R.id.setup_mpin).windowToken, 0)

                cancelTimers()

                (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity as MainActivity).hideError()
            }

        }.start()






        // Each edit clears any blue or red highlight back to gray. Once the first field holds four
        // characters, focus jumps to the confirm field; the whole field text is checked, not the
        // changed span s.
        getView()!!.findViewById<EditText>(R.id.setup_mpin).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                getView()!!.findViewById<EditText>(R.id.setup_mpin).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                if (getView()!!.findViewById<EditText>(R.id.setup_mpin)!!.text.toString().length == 4) {
                    getView()!!.findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!! , Event.MPIN_SETUP_BACK_PRESSED,HashMap<String,String>())

            // Timers are stopped before leaving so their handlers do not fire against a removed
            // view; the result overlay, if shown, goes with the screen.
            cancelTimers()
            (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
            (activity as MainActivity).hideError()
        }

        getView()!!.findViewById<EditText>(R.id.setup_mpin).requestFocus()
        imm.showSoftInputFromInputMethod(getView()!!.findViewById<EditText>(R.id.setup_mpin).windowToken, InputMethodManager.SHOW_FORCED)

        // Checks run in order: the first field must hold four characters, then the confirm field,
        // then both must match. For example, "1234" with "123" highlights the confirm field in
        // blue. "1234" with "1243" shows "PIN Mismatch" and highlights the confirm field in red.
        // Only a passing pair reaches the submit branch.
        getView()!!.findViewById<Button>(R.id.submit_mpin).setOnClickListener {
            if (getView()!!.findViewById<EditText>(R.id.setup_mpin).text.toString().length != 4) {
                getView()!!.findViewById<EditText>(R.id.setup_mpin).requestFocus()
                getView()!!.findViewById<EditText>(R.id.setup_mpin).backgroundTintList = ColorStateList.valueOf(Color.BLUE)
            }else if (getView()!!.findViewById<EditText>(R.id.confirm_mpin).text.toString().length != 4){
                getView()!!.findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                getView()!!.findViewById<EditText>(R.id.confirm_mpin).backgroundTintList = ColorStateList.valueOf(Color.BLUE)
            }else if (getView()!!.findViewById<EditText>(R.id.setup_mpin).text.toString() != getView()!!.findViewById<EditText>(R.id.confirm_mpin).text.toString()){
                Toast.makeText(context!! , "PIN Mismatch" , Toast.LENGTH_SHORT).show()
                getView()!!.findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                getView()!!.findViewById<EditText>(R.id.confirm_mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)
            }else{



                EventLogger.addEvent(context!! , Event.MPIN_SUBMIT_BUTTON_PRESSED,HashMap<String,String>())


                imm.hideSoftInputFromWindow(getView()!!.findViewById<EditText>(R.id.setup_mpin).windowToken, 0)

                // The payload carries the phone from preferences, the entered MPIN and the stored
                // "imei" preference, serialised to a string for submitMPIN.
                var data = JSONObject()
                data.put("mobile",phone)
                data.put("mpin",getView()!!.findViewById<EditText>(R.id.setup_mpin).text.toString())
                data.put("imei",sp.getString("imei"))
                // The 60-second entry countdown is stopped and its label hidden before the submit
                // countdown starts, so the entry timeout cannot leave the screen mid-request.
                // Disabling the button blocks a second submit while the first is pending.
                mpinTimer?.cancel()
                getView()!!.findViewById<TextView>(R.id.mpin_time_out_tv).visibility = View.GONE
                submitTimer?.start()
                getView()!!.findViewById<Button>(R.id.submit_mpin).isEnabled =false
                otpModel.submitMPIN(data.toString() , "submit")






            }
        }


    }

    /**
     * Reached from the success overlay's countdown finish. It stops all timers and moves to the
     * product list on the UI thread.
     */
    fun otpTrue(){
        activity!!.runOnUiThread {
            cancelTimers()


            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

            hideNavigation()

            (activity as MainActivity).fragmentReplace(ProductListFragment())
            (activity as MainActivity).hideError()
        }

    }

    /**
     * The dialog check runs last, so if alertCreate was never assigned, the lateinit access throws
     * only after every timer is cancelled. The empty catch then swallows that exception.
     */
    fun cancelTimers(){
        try{
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()

            if (alertCreate.isShowing) alertCreate.dismiss()
        }catch (e:Exception){

        }

    }

    /**
     * Reuses the activity's error overlay for a success message: it shows a tick image, clears the
     * second line and hides the try-again button. INVISIBLE keeps that button's space in the
     * layout.
     */
    private fun showMpinSuccess(message:String) {
        activity!!.runOnUiThread {


            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

            hideNavigation()
            (activity as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.let {
                it.text = message
            }
            activity?.findViewById<TextView>(R.id.error_text2)?.let {
                it.text = ""
            }
            activity?.findViewById<TextView>(R.id.error_timer)?.let {
                it.visibility = View.VISIBLE
            }

            activity?.findViewById<Button>(R.id.error_tryagain)?.let {
                it.visibility = View.INVISIBLE
            }
            activity?.findViewById<ImageView>(R.id.error_img)?.let {
                it.background = resources.getDrawable(R.drawable.tick3, null)
            }
            // Stored in errorTimer, which cancelTimers does not stop; only leaving the screen
            // (onDestroyView) stops it before its finish.
            errorTimer=object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.let {
                        it.text = "Resetting in 00: $strSec"
                    }
                }

                override fun onFinish() {
                    otpTrue()
                }
            }.start()
        }
    }
    /**
     * Same overlay layout as showMpinSuccess, but with the failure image and a 3-second countdown
     * that leads to SetupFragment rather than the product list.
     */
    private fun showNoNetworkError(errorMsg:String) {
        activity!!.runOnUiThread {


            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

            hideNavigation()
            (activity as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.let {
                it.text = errorMsg
            }
            activity?.findViewById<TextView>(R.id.error_text2)?.let {
                it.text = ""
            }
            activity?.findViewById<TextView>(R.id.error_timer)?.let {
                it.visibility = View.VISIBLE
            }

            activity?.findViewById<Button>(R.id.error_tryagain)?.let {
                it.visibility = View.INVISIBLE
            }
            activity?.findViewById<ImageView>(R.id.error_img)?.let {
                it.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            }
            errorTimer=object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // For example, 1,800 ms left yields "Resetting in 00: 01".
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.let {
                        it.text = "Resetting in 00: $strSec"
                    }
                }

                override fun onFinish() {

                    // Stops the remaining timers so none of them acts on this view after the
                    // fragment is replaced.
                    cancelTimers()
                    (activity as MainActivity).fragmentReplace(SetupFragment())
                    (activity as MainActivity).hideError()
                }
            }.start()
        }
    }

    /**
     * Unlike cancelTimers, this also stops errorTimer and checks isInitialized before touching
     * alertCreate. If view is already null, the keyboard call throws into the empty catch, and
     * super.onDestroyView still runs because it sits outside the try.
     */
    override fun onDestroyView() {
        try{
            timedOutTimer?.cancel()

            countDownTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            errorTimer?.cancel()

            if (::alertCreate.isInitialized && alertCreate.isShowing) alertCreate.dismiss()

            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }catch (e:Exception){

        }

        super.onDestroyView()
    }

    // Immersive full screen: hides the status and navigation bars
    fun hideNavigation(){
        activity?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }


}
