/*
 * Runs the mobile OTP screen. It reads the phone number, expected PIN and user flags from shared
 * preferences, starts a 60-second countdown and checks the typed code once four characters are
 * entered. At the same time a background tray check reports back through updateCheckTrays, which
 * stores order and door data and sets checkTrayStatus. A matching PIN leads on to
 * MpinSetupFragment only once that flag is set and a non-zero pre-auth amount is stored; otherwise
 * otpCheckCount polls until the remaining time runs out. Model callbacks for resend, IVR and MPIN
 * OTP responses either replace otpValue and rerun the check, or show an error overlay that resets
 * to SetupFragment after three seconds.
 */
package com.meltevia.loadcell.Otp.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class OtpFragment : BaseFragment(), OtpPresenter {

    /**
     * Read from the "user_phone" preference. It is shown in the PIN prompt and sent with each
     * resend request.
     */
    private lateinit var phone: String
    /**
     * Expected PIN. It is read from "mpin" in initVariables and can be replaced by
     * updateMPINOtpResponse. While it is empty, the typed code never counts as a match in
     * otpCheck.
     */
    private var otpValue: String = ""
    private lateinit var otpModel: OtpModel
    /**
     * Milliseconds left on the main countdown at its last tick. otpCheckCount uses it as its own
     * duration, so the wait for the tray check ends with the main countdown. For example, a PIN
     * entered with 42 s left waits at most about 42000 ms.
     */
    private var otpMillisFinished: Long = 0
    lateinit var imm: InputMethodManager
    private lateinit var alertCreate: AlertDialog


    private var countDownTimer: CountDownTimer? = null
    private var otpCheckCountdowntimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    private var resendOtpTimer: CountDownTimer? = null
    private var errorTimer: CountDownTimer? = null
    /**
     * The handler runs on the main looper. onDestroyView removes autoVerifyRunnable, so a pending
     * delayed otpTrue is dropped once the view is gone.
     */
    private val autoVerifyHandler = Handler(Looper.getMainLooper())
    private val autoVerifyRunnable = Runnable { otpTrue() }

    /**
     * Loaded from the "type" and "enableAutoOtp" preferences. Only the pair "old" and "1" turns on
     * the 30-second auto verify and lets a code of the wrong length pass in otpCheck.
     */
    private var userType: String = ""
    private var autoVerify: String = ""
    private var submitTimer: CountDownTimer? = null
    /**
     * Set to true only by a successful updateCheckTrays. Nothing in this class sets it back to
     * false.
     */
    var checkTrayStatus: Boolean = false
    lateinit var sp: SharedPreferenceHelper
    /**
     * Latest text in the OTP field. updateMPINOtpResponse checks it again against a newly received
     * PIN.
     */
    private var userotp: String = ""


    lateinit var speakerbox: Speakerbox

    /**
     * Besides returning the layout, this creates speakerbox. speakerbox must exist before openOTP
     * speaks the prompt.
     */
    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_otp
    }

    override fun initVariables(view: View) {
        // The model is built first because checkVitals uses it. This fragment is passed as the
        // presenter that receives the model's callbacks.
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)

        phone = sp.getString("user_phone")

        // Starts the tray check right away, so it can finish while the user is still typing the
        // code.
        checkVitals()
        hideNavigation()

        (activity as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        requireView().findViewById<Button>(R.id.submitRefill).visibility = View.GONE
        imm.showSoftInputFromInputMethod(requireView().findViewById<EditText>(R.id.otp).windowToken, InputMethodManager.SHOW_FORCED)

        EventLogger.addEvent(context!!, Event.OTP_PAGE_LOADED, HashMap())

        // Main 60-second window with 1-second ticks. Each tick stores the remaining time for
        // otpCheckCount and updates the label.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                // Whole seconds, padded to two digits. For example, 30400 ms gives "30" and 9000
                // ms gives "09". Auto verify fires on the tick that shows "30", and autoVerifyUser
                // cancels this timer, so it fires once.
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                if (strSec == "30" && autoVerify == "1" && userType == "old") {
                    autoVerifyUser()
                }
                requireView().findViewById<TextView>(R.id.timer)?.text = "00:$strSec sec left"
            }

            // When the time runs out, the keyboard is hidden, every timer is stopped and the user
            // goes back to the phone entry screen.
            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.OTP_TIMEOUT, HashMap())
                imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.otp).windowToken, 0)
                cancelTimers()
                (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity as MainActivity).hideError()
            }
        }
        // Started after each resend. For 30 seconds the button stays disabled and shows the
        // countdown, then it is styled green and its click handler is restored.
        resendOtpTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                requireView().findViewById<Button>(R.id.resendOtp).text = "RESEND PIN"
                requireView().findViewById<Button>(R.id.resendOtp).background = resources.getDrawable(R.drawable.button_border_green, null)
                requireView().findViewById<Button>(R.id.resendOtp).isEnabled = true
                enableResends()
            }

            override fun onTick(millisUntilFinished: Long) {
                requireView().findViewById<Button>(R.id.resendOtp).isEnabled = false
                val counter = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<Button>(R.id.resendOtp).text = "SENDING SMS.. ( $counter )"
            }
        }

        // Replaces the resend click handler with a no-op until resendEnableTimer, which openOTP
        // starts, calls enableResends 5 seconds later.
        disableResends()

        resendEnableTimer = object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                enableResends()
            }

            override fun onTick(millisUntilFinished: Long) {
            }

        }

        requireView().findViewById<EditText>(R.id.otp).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

            // Each edit resets the tint to gray, and a check runs only at exactly four characters.
            // When otpCheck clears the field, this fires again with length 0. otpCheck sets the
            // red tint after clearing, so it overrides this gray reset.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                userotp = requireView().findViewById<EditText>(R.id.otp).text.toString()
                if (userotp.length == 4) {
                    EventLogger.addEvent(context!!, Event.OTP_ENTERED, HashMap())
                    otpCheck(userotp, otpValue)
                }
            }
        })
        // The toolbar back button stops every timer before returning to phone entry, so no pending
        // timer navigates afterwards.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.OTP_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
        }

        // These preferences are read before countDownTimer starts, so the first tick already sees
        // the auto verify flags.
        otpValue = sp.getString("mpin")
        userType = sp.getString("type")
        autoVerify = sp.getString("enableAutoOtp")
        openOTP()
        countDownTimer?.start()
    }

    @SuppressLint("LogNotTimber")
    fun cancelTimers() {
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            submitTimer?.cancel()
            if (alertCreate.isShowing) {
                alertCreate.dismiss()
            }
        } catch (e: Exception) {
        }
    }

    @SuppressLint("NewApi")
    private fun openOTP() {
        activity!!.runOnUiThread {

            speakerbox.play(resources.getString(R.string.speaker_box_pin_msg1));

            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
            (activity as MainActivity).showBackBtn()
            requireView().findViewById<LinearLayout>(R.id.otp_loader).visibility = View.GONE
            requireView().findViewById<Button>(R.id.resendOtp).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pin_msg).text = "Enter the OTP sent to $phone"
            resendEnableTimer?.start()
            requireView().findViewById<EditText>(R.id.otp).requestFocus()
        }
    }

    @SuppressLint("NewApi")
    private fun disableResends() {
        requireView().findViewById<Button>(R.id.resendOtp).setTextColor(resources.getColor(R.color.white, null))
        requireView().findViewById<Button>(R.id.resendOtp).background = resources.getDrawable(R.drawable.button_border_grey, null)
        requireView().findViewById<Button>(R.id.resendOtp).setOnClickListener {
        }
    }

    @SuppressLint("NewApi")
    private fun enableResends() {
        requireView().findViewById<Button>(R.id.resendOtp).setTextColor(resources.getColor(R.color.roboto_black, null))
        requireView().findViewById<Button>(R.id.resendOtp).background = resources.getDrawable(R.drawable.button_border_green, null)
        requireView().findViewById<Button>(R.id.resendOtp).setOnClickListener {
            EventLogger.addEvent(context!!, Event.OTP_RESEND_BUTTON_PRESSED, HashMap())
            disableResends()
            otpModel.sendMpinOtp(phone, "otp")
            Toast.makeText(context!!, "Resending OTP...", Toast.LENGTH_SHORT).show()
            resendOtpTimer?.start()
        }
    }


    @SuppressLint("LogNotTimber")
    private fun autoVerifyUser() {
        activity!!.runOnUiThread {

            countDownTimer?.let {
                it.cancel()
            }

            otpCheckCountdowntimer?.let {
                it.cancel()
            }

            (activity as MainActivity).findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.otp_loader).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.auto_verify_tv).visibility = View.VISIBLE
            imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.otp).windowToken, 0)
            EventLogger.addEvent(context!!, Event.OTP_AUTO_VERIFIED, HashMap())

            autoVerifyHandler.postDelayed(autoVerifyRunnable, 2000)

        }
    }

    @SuppressLint("LogNotTimber")
    private fun checkVitals() {
        doAsync {
            otpModel.checkTraysForDoors()
        }
    }

    @SuppressLint("LogNotTimber")
    private fun otpCheck(typedPIN: String, pin: String) {
        activity!!.runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.VISIBLE

            if (typedPIN != "" && pin != "" && typedPIN == pin) {

                disableResends()
                // Proceeds at once only if the tray check has succeeded and the stored pre-auth
                // amount is not "", "0.0" or "0". Otherwise it waits in otpCheckCount.
                if (checkTrayStatus && sp.getString("user_preauth_amt") != "" && sp.getString("user_preauth_amt") != "0.0" && sp.getString("user_preauth_amt") != "0") {
                    EventLogger.addEvent(context!!, Event.OTP_CORRECT, HashMap())
                    countDownTimer?.let {
                        it.cancel()
                    }
                    otpTrue()
                } else {
                    otpCheckCount()
                }


            } else if (typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                (activity as MainActivity).showBackBtn()
                EventLogger.addEvent(context!!, Event.OTP_INCORRECT, HashMap())
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.otp).setText("")
                requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
                Toast.makeText(context!!, "Invalid OTP. Try again", Toast.LENGTH_SHORT).show()

            } else if (typedPIN == "") {
                (activity as MainActivity).showBackBtn()
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.otp).setText("")
                requireView().findViewById<EditText>(R.id.otp).requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(context!!, Event.OTP_VERIFIED_WRONG_OTP_TYPED, HashMap())
                    countDownTimer?.let {
                        it.cancel()
                    }
                    otpTrue()
                } else {
                    (activity as MainActivity).showBackBtn()
                    requireView().findViewById<EditText>(R.id.otp).setText("")
                    requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }

        }
    }

    /**
     * Polls every second for up to otpMillisFinished milliseconds. The first tick that finds
     * checkTrayStatus set and the amount not "" or "0.0" cancels the timer and calls otpTrue. If
     * the time runs out first, onFinish applies the same test once more and shows the door error
     * if it still fails.
     */
    fun otpCheckCount() {
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onFinish() {
                if (checkTrayStatus && sp.getString("user_preauth_amt") != "" && sp.getString("user_preauth_amt") != "0.0") {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()

                } else {
                    showCheckDoorError()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                if (checkTrayStatus && sp.getString("user_preauth_amt") != "" && sp.getString("user_preauth_amt") != "0.0") {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
            }
        }
        otpCheckCountdowntimer!!.start()
    }

    @SuppressLint("LogNotTimber")
    fun showCheckDoorError() {
        activity!!.runOnUiThread {
            try {
                imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                (activity as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.text = "We are facing technical issues \n\n Please try again later"
                hideNavigation()
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
                // Stored in timedOutTimer, so cancelTimers and onDestroyView can stop the reset.
                timedOutTimer = object : CountDownTimer(3000, 1000) {
                    override fun onFinish() {
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(SetupFragment())
                        (activity as MainActivity).hideError()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        val count = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $count"
                    }
                }.start()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same reset flow as showCheckDoorError, but with the caller's message and the second error
     * line cleared. It uses errorTimer, which onDestroyView cancels.
     */
    private fun showNoNetworkError(msg: String) {
        activity!!.runOnUiThread {
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = msg
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            errorTimer = object : CountDownTimer(3000, 1000) {
                override fun onFinish() {
                    cancelTimers()
                    (activity as MainActivity).fragmentReplace(SetupFragment())
                    (activity as MainActivity).hideError()
                }

                override fun onTick(millisUntilFinished: Long) {
                    val count = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $count"
                }
            }.start()
        }
    }

    /**
     * Sets immersive sticky fullscreen flags on the activity's decor view. Each step is skipped if
     * the activity, window or decor view is null.
     */
    fun hideNavigation() {
        activity?.let {
            it.window?.let {
                it.decorView?.let {
                    it.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    @SuppressLint("LogNotTimber")
    fun otpTrue() {
        activity!!.runOnUiThread {
            cancelTimers()
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity as MainActivity).fragmentReplace(MpinSetupFragment())
            (activity as MainActivity).hideError()
        }

    }

    /**
     * Clears both stored QR images before parsing. If the response does not parse or its status is
     * not "true", nothing more is stored and checkTrayStatus stays as it was.
     */
    override fun updateCheckTrays(response: String?) {
        sp.addString("qr_image", "")
        sp.addString("upi_qr_image", "")
        var door_id = ""
        Log.d("updateCheckTrays", "response:$response")
        var res: JSONObject? = null
        try {
            res = JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (res != null && res.getString("status").equals("true", true)) {
            sp.addString("order_id", res.getString("order_id"))
            sp.addString("doorSize", res.getString("door_size"))
            sp.addString("old_order_id", res.getString("order_id"))

            if (res.has("active_payment_gateways")) {
                sp.addString("active_payment_gateway", res.getString("active_payment_gateways"))
            } else {
                sp.addString("active_payment_gateway", "")
            }

            // Door ids are joined with no separator. For example, ["3","7"] is stored as "37".
            var data: JSONArray = res.getJSONArray("active_doors")
            if (data.length() > 0) {
                for (i in 0 until data.length())
                    door_id += data.getString(i)
            }

            sp.addString("door_id", door_id)
            // Set last, so by the time otpCheck or otpCheckCount sees the flag, the order and door
            // preferences are already written.
            checkTrayStatus = true
        }
    }

    override fun handleCheckTrayError() {
        // A tray check error is only logged. checkTrayStatus stays false, so a correct PIN ends in
        // showCheckDoorError when otpCheckCount runs out.
        Log.d("CHECK_TRAY_ERROR", "timeout")
    }

    /**
     * Progress, dialog, submit, OTP and refill callbacks from the presenter have no effect on this
     * screen.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateSubmitMPINResponse(response: JSONObject) {

    }

    override fun handleSubmitMPINError() {

    }

    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun handleOtpError() {

    }

    @SuppressLint("LogNotTimber")
    override fun onDestroyView() {
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            errorTimer?.cancel()
            autoVerifyHandler.removeCallbacks(autoVerifyRunnable)
            if (::alertCreate.isInitialized && alertCreate.isShowing) {
                alertCreate.dismiss()
            }
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        } catch (e: Exception) {
        }

        // Called outside the try, so the base teardown runs even when a cancel or keyboard call
        // throws.
        super.onDestroyView()
    }

    @SuppressLint("LogNotTimber")
    override fun updateIvrOtpResponse(res: JSONObject) {
        Log.d("IVR RESPONSE", res.toString())
        when {
            res.getString("dnd_status") == "active" -> {
                activity!!.runOnUiThread {
                    try {
                        val alert = android.app.AlertDialog.Builder(context)
                        alert.setTitle("You number is registered in DND. We are not able to reach you at this moment")
                        alert.setCancelable(false)
                        alert.setPositiveButton("Yes") { _, _ ->
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        // Cancel leaves OTP entry: it stops the timers and returns to the phone
                        // screen. Yes only brings back the keyboard.
                        alert.setNegativeButton("Cancel") { _, _ ->
                            cancelTimers()
                            (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                        }
                        // Kept in alertCreate, so cancelTimers and onDestroyView can dismiss it.
                        alertCreate = alert.create()
                        alertCreate.show()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            res.getString("dnd_status") == "inactive" -> {
                doAsync {
                    // Starting the timer from the UI thread keeps its ticks, which change views,
                    // on the main looper.
                    activity!!.runOnUiThread {
                        resendOtpTimer?.start()
                    }
                }
            }

            else -> {
                handleIvrError()
            }
        }
    }

    /**
     * Shows a non-cancelable call-failure dialog. Its Ok button only reopens the keyboard, and the
     * countdown keeps running.
     */
    override fun handleIvrError() {
        activity!!.runOnUiThread {
            try {
                val alert = android.app.AlertDialog.Builder(context)
                alert.setTitle("CALL FAILED")
                alert.setMessage("Unfortunately, we are not able to reach you at this moment")
                alert.setCancelable(false)
                alert.setPositiveButton("Ok") { _, _ ->
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                alertCreate = alert.create()
                alertCreate.show()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("LogNotTimber")
    override fun updateMPINOtpResponse(response: JSONObject) {
        try {
            if (response.optBoolean("result", false)) {
                otpValue = response.optString("mpin_otp")
                if (otpValue.isNotEmpty() && otpValue.length > 0)
                    otpCheck(userotp, otpValue)
                else
                    showNoNetworkError("Unable to verify mobile number")
            } else {
                Log.d("MPIN response", response.optString("message"))
                showNoNetworkError("Unable to verify mobile number")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    @SuppressLint("LogNotTimber")
    override fun handleMPINOtpError() {
        Log.d("MPIN_OTP_ERROR", "timeout")
        activity!!.runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
            showNoNetworkError("Unable to verify mobile number")
        }

    }

    /**
     * Refill and access-code callbacks are not used by this screen.
     */
    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {

    }

    override fun updateGetAccessCodeData(response: JSONObject) {

    }

    override fun handleAccessCodeDataError() {

    }

}
