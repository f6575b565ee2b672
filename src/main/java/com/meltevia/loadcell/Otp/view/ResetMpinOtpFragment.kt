/*
 * Runs the OTP step of an MPIN reset. On load it requests a code for the phone number saved under
 * "user_phone", shows a 60-second countdown and compares every 4-digit entry with the code held in
 * otpValue. A match either opens ResetMpinSetupFragment at once or, while the saved tray flag and
 * pre-auth amount are not ready, polls them each second for the rest of the countdown before going
 * on or showing an error page. Several CountDownTimers share this screen (main countdown,
 * resend-button timers, polling timer and the 3-second error-page timers), and cancelTimers or
 * onDestroyView stops them before the screen is replaced. When the countdown expires or the back
 * button is pressed, the user returns to OtpPhoneFragment, and a failed code request leads through
 * an error page to SetupFragment.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_otp.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class ResetMpinOtpFragment : BaseFragment(), OtpPresenter {
    private lateinit var otpModel: OtpModel
    lateinit var imm: InputMethodManager
    private lateinit var alertCreate: AlertDialog
    lateinit var sp: SharedPreferenceHelper
    /**
     * Main 60-second verification countdown; each tick copies its remaining time into
     * otpMillisFinished.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Built afresh by otpCheckCount each time a matching code still has to wait for the tray
     * check.
     */
    private var otpCheckCountdowntimer: CountDownTimer? = null
    private var resendOtpTimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    /**
     * Milliseconds left on the main countdown at its last tick; otpCheckCount uses it as its own
     * length, so with 42000 left polling lasts at most 42 seconds and ends no later than the
     * countdown.
     */
    private var otpMillisFinished: Long = 0
    /**
     * Code received through updateMPINOtpResponse; it stays empty until then, and otpCheck never
     * treats an empty value as a match.
     */
    private var otpValue = ""
    private var userType = ""
    private var autoVerify = ""
    /**
     * Last text the watcher read from the OTP field; clearing the field with setText("") runs the
     * watcher again and resets this to an empty string.
     */
    private var userotp = ""
    private var submitTimer: CountDownTimer? = null
    private var errorTimer: CountDownTimer? = null
    /**
     * Delivers otpTrue on the main thread after the auto-verify pause; onDestroyView removes any
     * pending post so it cannot run after the view is gone.
     */
    private val autoVerifyHandler = Handler(Looper.getMainLooper())
    private val autoVerifyRunnable = Runnable { otpTrue() }
    lateinit var speakerbox: Speakerbox
    private lateinit var phone: String

    /**
     * Also creates the Speakerbox that openOTP uses to read the PIN message aloud, so this has to
     * run before openOTP.
     */
    override fun setLayoutId(): Int {

        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_otp
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        //not required
        return null
    }

    /**
     * Reads the phone number, sets up the toolbar and defines the timers and field listener, then
     * sends the code request in openOTP and starts the main countdown last.
     */
    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")

        hideNavigation()
        (activity as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        submitRefill.visibility = View.GONE
        imm.showSoftInputFromInputMethod(otp.windowToken, InputMethodManager.SHOW_FORCED)
        EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_PAGE_LOADED, HashMap())

        // Ticks once a second for 60 s. For example, 30400 ms left gives 30400 / 1000 = 30,
        // formatted "30", which shows "00:30 sec left" and starts auto-verification only when
        // autoVerify is "1" and userType is "old".
        countDownTimer = object : CountDownTimer(60 * 1000.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                val strSec: String = String.format("%02d", (millisUntilFinished / 1000))
                if (strSec == "30" && autoVerify == "1" && userType == "old") {
                    autoVerifyUser()
                }
                timer?.let { it.text = "00:$strSec sec left" }
            }

            // Reaching zero without a verified code logs a timeout, stops every timer and returns
            // to phone entry.
            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.RESET_MPIN_TIMEOUT, HashMap())
                imm.hideSoftInputFromWindow(otp.windowToken, 0)
                cancelTimers()
                (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity as MainActivity).hideError()
            }
        }

        // Runs for 30 s after each resend, with the label counting down: 12800 ms left shows
        // "SENDING SMS.. ( 12 )". The finish restores the label and reattaches the resend handler.
        resendOtpTimer = object : CountDownTimer(30 * 1000.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                resendOtp.isEnabled = false
                val strSec: String = String.format("%02d", (millisUntilFinished / 1000))
                resendOtp.text = "SENDING SMS.. ( $strSec )"
            }

            override fun onFinish() {
                resendOtp.text = "RESEND PIN"
                resendOtp.background =
                    resources.getDrawable(R.drawable.button_border_green, null)
                resendOtp.isEnabled = true
                enableResends()
            }
        }

        // The button starts grey with a no-op click handler until resendEnableTimer, started in
        // openOTP, enables it 5 seconds later.
        disableResends()

        resendEnableTimer = object : CountDownTimer(5 * 1000.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                enableResends()
            }
        }

        otp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            // Every edit turns the red error tint back to grey. The check runs only when exactly 4
            // characters are present, so typing a fifth or deleting back to 3 does nothing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                otp.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                userotp = otp!!.text.toString()
                //check otp only if entered 4 digit
                if (userotp.length == 4) {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_ENTERED, HashMap())
                    otpCheck(userotp, otpValue)
                }
            }

        })
        // Leaving the flow cancels the timers first, so their finish callbacks cannot replace
        // fragments afterwards.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
        }
        openOTP()
        // Started last, after the listener and the code request are in place.
        countDownTimer?.start()
    }

    /**
     * Stops the timers, then dismisses any open dialog. The dialog check comes last because
     * reading alertCreate before any dialog was built throws, and the empty catch swallows that
     * only after the timers are already cancelled.
     */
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

    /**
     * Switches the layout from loader to PIN entry, starts the 5-second resend delay and requests
     * a code of type "mpin_reset_otp" for the saved phone number.
     */
    private fun openOTP() {
        activity!!.runOnUiThread {
            speakerbox.play(resources.getString(R.string.speaker_box_pin_msg2))
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
            (activity as MainActivity).showBackBtn()
            otp_loader.visibility = View.GONE
            resendOtp.visibility = View.VISIBLE
            pin_layout.visibility = View.VISIBLE
            pin_msg.text = "Enter the OTP sent to $phone to reset MPIN"
            resendEnableTimer?.start()
            otp.requestFocus()

            otpModel.sendMpinOtp(phone, "mpin_reset_otp")
        }
    }

    /**
     * Greys the button and swaps in an empty click handler, so taps are ignored even though the
     * button stays enabled.
     */
    private fun disableResends() {
        resendOtp.setTextColor(resources.getColor(R.color.white, null))
        resendOtp.background =
            resources.getDrawable(R.drawable.button_border_grey, null)
        resendOtp.setOnClickListener {
        }
    }

    /**
     * Each press greys the button again, requests a fresh code and starts resendOtpTimer, whose
     * finish calls this method to re-arm the button.
     */
    private fun enableResends() {
        resendOtp.setTextColor(resources.getColor(R.color.roboto_black, null))
        resendOtp.background =
            resources.getDrawable(R.drawable.button_border_green, null)
        resendOtp.setOnClickListener {

            EventLogger.addEvent(
                context!!,
                Event.RESET_MPIN_OTP_RESEND_BUTTON_PRESSED,
                HashMap()
            )
            disableResends()
            otpModel.sendMpinOtp(phone, "mpin_reset_otp")
            Toast.makeText(context!!, "Resending OTP...", Toast.LENGTH_SHORT).show()
            resendOtpTimer?.start()
        }
    }

    /**
     * Stops the countdown and any tray polling, hides the toolbar and PIN entry, shows the
     * auto-verify message and posts otpTrue to run 2 seconds later.
     */
    private fun autoVerifyUser() {
        activity!!.runOnUiThread {
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()

            (activity as MainActivity).findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            otp_loader.visibility = View.VISIBLE
            pin_layout.visibility = View.GONE
            auto_verify_tv.visibility = View.VISIBLE
            imm.hideSoftInputFromWindow(otp.windowToken, 0)
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_AUTO_VERIFIED, HashMap())
            autoVerifyHandler.postDelayed(autoVerifyRunnable, 2000)
        }
    }

    /**
     * Picks one of four outcomes: a match; a wrong code of the right length; an empty field; or
     * anything else (different length, or no code received yet).
     */
    private fun otpCheck(typedPIN: String, pin: String) {
        activity!!.runOnUiThread {
            otp_progress.visibility = View.VISIBLE
            // Both sides must be non-empty, so typing before the code arrives never counts as
            // correct.
            if (typedPIN != "" && pin != "" && typedPIN == pin) {
                disableResends()
                // wait for the tray check to complete unless it already has a pre-auth amount
                if (
                    !sp.getBoolean("checkTrayStatus") ||
                    sp.getString("user_preauth_amt") == "" ||
                    sp.getString("user_preauth_amt") == "0.0" ||
                    sp.getString("user_preauth_amt") == "0"
                ) {
                    // Reached when checkTrayStatus is false or the saved pre-auth amount is "",
                    // "0.0" or "0". Polling then waits for them while the main countdown keeps
                    // running.
                    otpCheckCount()
                } else {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_CORRECT, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                }
            } else if (typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                (activity as MainActivity).showBackBtn()
                EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_INCORRECT, HashMap())
                otp_progress.visibility = View.GONE
                // Clearing the field fires the watcher, which resets userotp to empty. The red
                // tint set next marks the error until the following keystroke turns it grey.
                otp.setText("")
                otp.backgroundTintList = ColorStateList.valueOf(Color.RED)

                Toast.makeText(context!!, "Invalid OTP. Try again", Toast.LENGTH_SHORT).show()
            } else if (typedPIN == "") {
                (activity as MainActivity).showBackBtn()
                otp_progress.visibility = View.GONE
                otp.setText("")
                // Reached when the field is empty, for instance when the code arrives before
                // anything was typed. Focus and the keyboard are brought back for entry.
                otp.requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                // Reached when the lengths differ or no code has arrived. For example, "1234"
                // typed while otpValue is still "" compares length 4 with 0, so the wrong-code
                // branch is skipped and this one runs.
                otp_progress.visibility = View.GONE
                // With autoVerify "1" and userType "old", the user is let through whatever was
                // typed.
                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(
                        context!!,
                        Event.RESET_MPIN_OTP_VERIFIED_WRONG_OTP_TYPED,
                        HashMap()
                    )
                    countDownTimer?.cancel()
                    otpTrue()
                } else {
                    (activity as MainActivity).showBackBtn()
                    otp.setText("")
                    otp_progress.visibility = View.GONE
                    otp.backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        }
    }

    /**
     * Polls the saved tray status once a second for the remaining otpMillisFinished. It proceeds
     * as soon as checkTrayStatus is true and the pre-auth amount is neither "" nor "0.0".
     */
    fun otpCheckCount() {
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (
                    sp.getBoolean("checkTrayStatus") &&
                    sp.getString("user_preauth_amt") != "" &&
                    sp.getString("user_preauth_amt") != "0.0"
                ) {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
            }

            // Repeats the tick's test one last time; only if it still fails does the user get the
            // error page.
            override fun onFinish() {
                if (
                    sp.getBoolean("checkTrayStatus") &&
                    sp.getString("user_preauth_amt") != "" &&
                    sp.getString("user_preauth_amt") != "0.0"
                ) {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                } else {
                    showCheckDoorError()
                }
            }

        }.start()
    }

    /**
     * Shows the shared error page with a fixed message and no retry button, then returns to
     * SetupFragment after a 3-second countdown. The catch logs failures such as the view already
     * being gone.
     */
    fun showCheckDoorError() {
        activity!!.runOnUiThread {
            try {
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)

                (activity as MainActivity).showError() // Show Error page

                activity?.findViewById<TextView>(R.id.error_text1)?.let {
                    it.text = "We are facing technical issues \n\n Please try again later"
                }

                hideNavigation()
                activity?.findViewById<Button>(R.id.error_tryagain)?.let {
                    it.visibility = Button.INVISIBLE
                }

                activity?.findViewById<ImageView>(R.id.error_img)?.let {
                    it.background =
                        resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
                // 3000 ms with 1 s ticks: the first tick sees just under 3000, e.g. 2990 / 1000 =
                // 2, so the label first reads "Resetting in 00: 02".
                timedOutTimer = object : CountDownTimer(3 * 1000.toLong(), 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val strSec: String = String.format("%02d", (millisUntilFinished / 1000))
                        activity?.findViewById<TextView>(R.id.error_timer)?.let {
                            it.text = "Resetting in 00: $strSec"
                        }
                    }

                    // Stops the remaining timers before the swap so none of them fires against the
                    // replaced screen.
                    override fun onFinish() {
                        cancelTimers()
                        // Add Fragment
                        (activity as MainActivity).fragmentReplace(SetupFragment())
                        // Hide Error Screen
                        (activity as MainActivity).hideError()
                    }
                }.start()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same error page and 3-second return to SetupFragment as showCheckDoorError, but it uses the
     * given message, empties the second line and makes the timer text visible. Its timer is kept
     * in errorTimer so that onDestroyView can cancel it.
     */
    private fun showNoNetworkError(s: String) {
        activity!!.runOnUiThread {
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            hideNavigation()
            (activity as MainActivity).showError() // Show Error page
            activity?.findViewById<TextView>(R.id.error_text1)?.let {
                it.text = s
            }

            activity?.findViewById<TextView>(R.id.error_text2)?.let {
                it.text = ""
            }

            activity?.findViewById<TextView>(R.id.error_timer)?.let {
                it.visibility = Button.VISIBLE
            }

            activity?.findViewById<Button>(R.id.error_tryagain)?.let {
                it.visibility = Button.INVISIBLE
            }

            activity?.findViewById<ImageView>(R.id.error_img)?.let {
                it.background =
                    resources.getDrawable(R.drawable.empty_verification_failed, null)
            }
            errorTimer = object : CountDownTimer(3 * 1000.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec: String = String.format("%02d", (millisUntilFinished / 1000))
                    activity?.findViewById<TextView>(R.id.error_timer)?.let {
                        it.text = "Resetting in 00: $strSec"
                    }
                }

                override fun onFinish() {
                    cancelTimers()
                    // Add Fragment
                    (activity as MainActivity).fragmentReplace(SetupFragment())
                    // Hide Error Screen
                    (activity as MainActivity).hideError()
                }
            }.start()
        }
    }

    /**
     * Immersive sticky mode hides the status and navigation bars; a swipe shows them only briefly
     * before they hide again.
     */
    fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Success exit, reached from a direct match, from tray polling, from the delayed auto-verify
     * runnable and from otpCheck's auto-verify branch. It stops timers and dialogs, hides the
     * keyboard and opens ResetMpinSetupFragment.
     */
    fun otpTrue() {
        activity!!.runOnUiThread {
            cancelTimers()
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            hideNavigation()
            (activity as MainActivity).fragmentReplace(ResetMpinSetupFragment())
            (activity as MainActivity).hideError()
        }
    }

    /**
     * This screen leaves the tray, progress and alert callbacks of OtpPresenter empty.
     */
    override fun updateCheckTrays(response: String?) {
    }

    override fun handleCheckTrayError() {
    }
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    /**
     * Cancels the timers, removes any pending auto-verify post, dismisses a showing dialog and
     * hides the keyboard. Exceptions are ignored so that super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            errorTimer?.cancel()
            autoVerifyHandler.removeCallbacks(autoVerifyRunnable)
            if (alertCreate.isShowing) {
                alertCreate.dismiss()
            }
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

        } catch (e: Exception) {
        }
        super.onDestroyView()
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {
    }

    /**
     * Branches on dnd_status. "active" shows a non-cancellable dialog whose Yes reopens the
     * keyboard and whose Cancel returns to phone entry. "inactive" starts the 30-second resend
     * countdown, and any other value goes to handleIvrError.
     */
    override fun updateIvrOtpResponse(res: JSONObject) {
        Log.d("IVR RESPONSE", res.toString())
        if (res.getString("dnd_status") == "active") {

            activity!!.runOnUiThread {
                try {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("You number is registered in DND. We are not able to reach you at this moment")
                    alert.setCancelable(false)
                    alert.setPositiveButton(
                        "Yes",
                        { dialogInterface: DialogInterface, i: Int ->
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                        })
                    alert.setNegativeButton("Cancel") { dialog, _ ->
                        cancelTimers()
                        (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                    }
                    // Stored in alertCreate so cancelTimers and onDestroyView can dismiss it.
                    alertCreate = alert.create()
                    alertCreate.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (res.getString("dnd_status") == "inactive") {
            // The background task does nothing but return to the UI thread to start
            // resendOtpTimer.
            doAsync {
                activity!!.runOnUiThread {
                    resendOtpTimer?.start()
                }
            }
        } else {
            handleIvrError()
        }
    }

    /**
     * Shows a non-cancellable call-failed dialog whose Ok only toggles the keyboard; the countdown
     * keeps running.
     */
    override fun handleIvrError() {
        activity!!.runOnUiThread {
            try {
                val alert = AlertDialog.Builder(context)
                alert.setTitle("CALL FAILED")
                alert.setMessage("Unfortunately, we are not able to reach you at this moment")
                alert.setCancelable(false)
                alert.setPositiveButton(
                    "Ok",
                    { dialogInterface: DialogInterface, i: Int ->
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    })

                alertCreate = alert.create()
                alertCreate.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {

    }

    /**
     * The code is stored only when result is true and mpin_otp is non-empty, and it is then
     * checked at once against anything already typed. Every other outcome, including a thrown
     * exception, shows the error page.
     */
    override fun updateMPINOtpResponse(response: JSONObject) {
        try {
            if (response.optBoolean("result", false)) {
                otpValue = response.optString("mpin_otp")
                if (otpValue.isNotEmpty()) {
                    // With nothing typed yet, this lands in otpCheck's empty-field branch and just
                    // refocuses input.
                    otpCheck(userotp, otpValue)
                } else {
                    showNoNetworkError("Unable to verify mobile number")
                }
            } else {
                Log.d("MPIN response", "${response.optString("message")}")
                showNoNetworkError("Unable to verify mobile number")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    /**
     * Failure path of the code request: hides the progress indicator and shows the error page,
     * which returns to SetupFragment after 3 seconds.
     */
    override fun handleMPINOtpError() {
        Log.d("MPIN_OTP_ERROR", "timeout")
        activity!!.runOnUiThread {
            otp_progress.visibility = View.GONE
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    /**
     * The plain, refill and access-code callbacks are not used by this screen and are left empty.
     */
    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun handleOtpError() {

    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun handleRefillOtpError() {
    }

    override fun updateGetAccessCodeData(response: JSONObject) {
    }

    override fun handleAccessCodeDataError() {
    }

}
