/*
 * Shows a 4-digit MPIN entry screen with a one-minute countdown, and at the same time starts a
 * background tray check. The tray check's callback stores order and door data and sets
 * checkTrayStatus. Typed input goes from the TextWatcher to otpCheck, which compares it with the
 * MPIN stored through SharedPreferenceHelper. A match proceeds to otpTrue only once the tray check
 * has succeeded and a nonzero preauth amount is stored; otherwise otpCheckCount polls for the rest
 * of the countdown. Users with autoVerify "1" and type "old" are passed through automatically at
 * the 30-second mark, or when the entry cannot be compared. Exits by timeout, back, reset, success
 * or error-panel expiry call cancelTimers before MainActivity replaces the fragment.
 */
package com.meltevia.loadcell.Otp.view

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
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import com.meltevia.loadcell.Setup.view.SetupFragment

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class MpinFragment : BaseFragment(), OtpPresenter {
    lateinit var imm:InputMethodManager
    /**
     * Remaining time from the main countdown's latest tick; otpCheckCount uses it as its own
     * length, so the tray wait ends about when the MPIN window would.
     */
    private var otpMillisFinished:Long = 0
    private var countDownTimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    private var otpCheckCountdowntimer: CountDownTimer? = null
    /**
     * Set to true only by a successful updateCheckTrays; otpCheck and otpCheckCount require it
     * before a correct MPIN is let through.
     */
    var checkTrayStatus:Boolean = false


    private var resendOtpTimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    private var mpinTimer: CountDownTimer? = null
    private var submitTimer: CountDownTimer? = null

    lateinit var sp: SharedPreferenceHelper
    private lateinit var phone:String
    /**
     * Stored MPIN, loaded from the "mpin" preference in initVariables; while it is "" no typed
     * entry can match in otpCheck.
     */
    private var mpin_value = ""

    private lateinit var otpModel: OtpModel
    private var errorTimer: CountDownTimer? = null
    /**
     * Bound to the main looper so the delayed otpTrue runs on the UI thread; onDestroyView removes
     * the pending runnable so it cannot fire after the view is gone.
     */
    private val autoVerifyHandler = Handler(Looper.getMainLooper())
    private val autoVerifyRunnable = Runnable { otpTrue() }
    lateinit var speakerbox: Speakerbox
    /**
     * userType and autoVerify are read from preferences; only the pair autoVerify == "1" and
     * userType == "old" enables the automatic pass-through paths.
     */
    private var userType: String = ""
    private var autoVerify: String = ""

    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_mpin
        

    }

    override fun initVariables(view: View) {
        // The model is given this fragment as its OtpPresenter.
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")

        // Starts the tray check before the form is shown; the form works meanwhile, but a correct
        // MPIN is held back until checkTrayStatus turns true.
        checkVitals()
        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        imm  = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        requireView().findViewById<Button>(R.id.submitRefill).visibility = View.GONE
        imm.showSoftInputFromInputMethod(requireView().findViewById<EditText>(R.id.mpin).windowToken, InputMethodManager.SHOW_FORCED)


        EventLogger.addEvent(requireContext(), Event.MPIN_PAGE_LOADED, HashMap())
        // Main MPIN window of 60 s, ticking every second. Each tick records the remaining time and
        // updates the label, and expiry logs MPIN_TIMEOUT and returns to the phone screen.
        countDownTimer = object : CountDownTimer(60000L, 1000) {
            // 60000 = 1min
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                // Integer division floors to whole seconds, e.g. 30 700 ms gives "30", so the
                // auto-verify check and the "00:30 sec left" label both see the same value.
                val strSec = String.format("%02d", (millisUntilFinished / 1000))

                // halfway through the countdown, verify known users automatically
                if(strSec.equals("30") && (autoVerify=="1" && userType=="old")){
                    autoVerifyUser()
                }

                requireView().findViewById<TextView>(R.id.timer)?.setText("00:" + strSec+" sec left")
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.MPIN_TIMEOUT, HashMap())

                imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.mpin).windowToken, 0)
                // Timers are cancelled before the fragment is replaced, so no other countdown
                // fires into the replaced screen.
                cancelTimers()
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity!! as MainActivity).hideError()
            }
        }
        // Clears the stored tray flag for this session; only updateCheckTrays sets it back to
        // true.
        sp.addBoolean("checkTrayStatus", false)
        requireView().findViewById<EditText>(R.id.mpin).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?,start: Int, before: Int, count: Int) {
                // Any edit resets the tint to gray, removing the red left by a wrong entry.
                requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.GRAY)

                val userotp = requireView().findViewById<EditText>(R.id.mpin)!!.text.toString()
                // Only a complete 4-character entry triggers a check. When otpCheck clears the
                // field after a failure, this listener fires again with length 0 and does nothing.
                if (userotp.length == 4) {
                    EventLogger.addEvent(context!!, Event.MPIN_ENTERED, HashMap())

                    otpCheck(userotp, mpin_value)
                }
            }
        })

        // The back button belongs to the activity toolbar; this listener replaces any earlier one,
        // cancels the timers and returns to the phone entry screen.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.MPIN_BACK_PRESSED, HashMap())

            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())

        }
        // Same exit pattern, but opens the MPIN reset flow; the button is clickable only after the
        // tray check succeeds.
        requireView().findViewById<Button>(R.id.reset_mpin).setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_BUTTON_PRESSED, HashMap())

            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(ResetMpinOtpFragment())
        }

        // Re-enabled in updateCheckTrays once the tray response reports status "true".
        requireView().findViewById<Button>(R.id.reset_mpin).isEnabled = false

        // Read after the listeners are attached but before the countdown starts, so the first tick
        // and any typed entry already see these values.
        mpin_value = sp.getString("mpin")
        mpinEnabled = sp.getBoolean("mpinEnabled")
        userType = sp.getString("type")
        autoVerify = sp.getString("enableAutoOtp")
        openMPIN()
        countDownTimer?.start()
    }

    /**
     * Called before each fragment replacement. errorTimer and the pending auto-verify runnable are
     * not cleared here, only in onDestroyView.
     */
    internal fun cancelTimers(){
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private  var  mpinEnabled: Boolean = false

    /**
     * Swaps the loader for the entry form, shows the phone number in the prompt and focuses the
     * MPIN field.
     */
    private fun openMPIN(){
        activity!!.runOnUiThread{
            requireView().findViewById<LinearLayout>(R.id.mpin_loader).visibility = View.GONE
            requireView().findViewById<Button>(R.id.reset_mpin).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.mpin_main_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pin_msg).text =
                    "Enter your 4 digit MPIN for " + phone
            requireView().findViewById<EditText>(R.id.mpin).requestFocus()
        }
    }

    /**
     * Runs at the 30-second mark for auto-verify users. It stops the main and wait timers, hides
     * the toolbar and form behind the auto-verify message, then calls otpTrue after 2 s through
     * the handler.
     */
    private  fun autoVerifyUser(){
        activity!!.runOnUiThread{
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            (activity!! as MainActivity).findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mpin_loader).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.mpin_main_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.mpin_layout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.auto_verify_tv).visibility = View.VISIBLE
            imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.mpin).windowToken, 0)
            EventLogger.addEvent(context!!, Event.MPIN_AUTO_VERIFIED, HashMap())
            autoVerifyHandler.postDelayed(autoVerifyRunnable, 2000)
        }
    }

    /**
     * doAsync runs the tray check off the UI thread; updateCheckTrays posts its own work back to
     * the UI thread.
     */
    private fun checkVitals() {
        doAsync {
            otpModel.checkTraysForDoors()
        }
    }

    /**
     * Decides between three outcomes: a match, a same-length mismatch, or input that cannot be
     * compared. The progress bar is shown first and stays up on the match path.
     */
    private fun otpCheck(typedPIN: String, pin: String) {
        activity!!.runOnUiThread{
            requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.VISIBLE

            // A nonempty match proceeds at once only if the tray check succeeded and
            // user_preauth_amt is none of "", "0.0" or "0"; otherwise otpCheckCount keeps waiting.
            if (typedPIN != "" && pin != "" && typedPIN == pin) {
                if (checkTrayStatus && sp.getString("user_preauth_amt") != "" && sp.getString("user_preauth_amt") != "0.0" && sp.getString("user_preauth_amt") != "0") {
                    EventLogger.addEvent(context!!, Event.MPIN_CORRECT, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                } else {
                    otpCheckCount()
                }
            } else if (typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                (activity!! as MainActivity).showBackBtn()
                EventLogger.addEvent(context!!, Event.MPIN_INCORRECT, HashMap())

                requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.mpin).setText("")
                requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)

                Toast.makeText(context!!, "Invalid MPIN. Try again", Toast.LENGTH_SHORT).show()
            } else {
                requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.GONE
                if(autoVerify=="1" && userType=="old"){
                    EventLogger.addEvent(context!!, Event.MPIN_VERIFIED_WRONG_MPIN_TYPED, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                }else{
                    (activity!! as MainActivity).showBackBtn()
                    requireView().findViewById<EditText>(R.id.mpin).setText("")
                    requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        }
    }

    /**
     * Polls each second for otpMillisFinished ms, e.g. 42 000 ms if the MPIN was entered with 42 s
     * left. The first tick that sees the tray ready cancels the wait and calls otpTrue, and
     * onFinish checks once more before falling back to showOtpError.
     */
    fun otpCheckCount() {
        // waits for the tray check to finish for the rest of the MPIN countdown
        otpCheckCountdowntimer = object : CountDownTimer((otpMillisFinished), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (checkTrayStatus && sp.getString("user_preauth_amt") != "" && sp.getString("user_preauth_amt") != "0.0") {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
            }

            override fun onFinish() {
                if (checkTrayStatus && sp.getString("user_preauth_amt") != "" && sp.getString("user_preauth_amt") != "0.0") {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                } else {
                    showOtpError()
                }
            }
        }.start()
    }

    /**
     * Shows the activity's shared error panel with a generic message, counts down 3 s in
     * timedOutTimer, then restarts at SetupFragment. Exceptions, such as requireView on a detached
     * fragment, are caught and printed.
     */
    fun showOtpError() {
        activity!!.runOnUiThread{
            try {
                imm.hideSoftInputFromWindow(requireView().windowToken, 0)

                (activity!! as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.setText(
                        "We are facing technical issues \n\n Please try again later"
                )
                hideNavigation()
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)
                        ?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
                timedOutTimer = object : CountDownTimer(3000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Whole seconds again, e.g. 2 400 ms left shows "Resetting in 00: 02".
                        val strSec = String.format("%02d", (millisUntilFinished / 1000))

                        activity?.findViewById<TextView>(R.id.error_timer)
                                ?.setText("Resetting in 00: " + strSec)
                    }

                    override fun onFinish() {
                        cancelTimers()

                        (activity!! as MainActivity).fragmentReplace(SetupFragment())
                        (activity!! as MainActivity).hideError()
                    }
                }.start()
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * Same panel and 3 s reset to SetupFragment as showOtpError, but shows the caller's text,
     * blanks error_text2 and holds the countdown in errorTimer, which onDestroyView cancels.
     */
    private fun showNoNetworkError(s: String) {
        activity!!.runOnUiThread {
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.setText(s)
            activity?.findViewById<TextView>(R.id.error_text2)?.setText("")
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)
                    ?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            errorTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", (millisUntilFinished / 1000))

                    activity?.findViewById<TextView>(R.id.error_timer)
                            ?.setText("Resetting in 00: " + strSec)
                }

                override fun onFinish() {
                    cancelTimers()

                    (activity!! as MainActivity).fragmentReplace(SetupFragment())
                    (activity!! as MainActivity).hideError()
                }
            }.start()
        }
    }

    /**
     * Reuses the error panel as a success screen with the tick image and a 5 s countdown that ends
     * in otpTrue instead of a reset.
     */
    private fun showMpinSuccess(s: String) {
        activity!!.runOnUiThread {
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)

            hideNavigation()
            (activity!! as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.setText(s)
            activity?.findViewById<TextView>(R.id.error_text2)?.setText("")
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)
                    ?.background = resources.getDrawable(R.drawable.tick3, null)
            errorTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", (millisUntilFinished / 1000))

                    activity?.findViewById<TextView>(R.id.error_timer)
                            ?.setText("Resetting in 00: " + strSec)
                }

                override fun onFinish() {
                    otpTrue()
                }
            }.start()
        }
    }

    /**
     * Assigns the whole systemUiVisibility value, so any flags set elsewhere are replaced by this
     * immersive full-screen set.
     */
    internal fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * The base fragment gets no presenter; this screen works with OtpModel directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {

        return null
    }

    /**
     * Success exit, reached from otpCheck, otpCheckCount, the auto-verify runnable and
     * showMpinSuccess. It cancels timers first so none fires into the product list, then closes
     * any error panel still showing.
     */
    fun otpTrue() {
        activity!!.runOnUiThread{
            cancelTimers()
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).fragmentReplace(ProductListFragment())
            (activity!! as MainActivity).hideError()
        }
    }

    /**
     * No-op: of the OtpPresenter callbacks shown, only updateCheckTrays and handleCheckTrayError
     * have bodies on this screen.
     */
    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun handleOtpError() {

    }

    /**
     * Posts to the UI thread, so it can be called from the background tray check. The QR image
     * preferences are cleared on every call, whether the response succeeds or not.
     */
    override fun updateCheckTrays(response: String?) {
        activity!!.runOnUiThread{
            sp.addString("upi_qr_image", "")
            sp.addString("qr_image", "")

            var res: JSONObject? = null
            var doorId = ""
            Log.d("updateCheckTrays", "response:" + response)
            // A null or unparseable response leaves res null, so nothing else is stored and
            // checkTrayStatus stays false.
            try {
                res = JSONObject(response)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (res != null && (res.getString("status").equals("true", ignoreCase = true))) {
                var active_doors: JSONArray? = null
                // optString yields "" for missing keys, so absent fields are stored as empty
                // rather than failing. The same order id is saved under both order keys.
                sp.addString("order_id", res.optString("order_id"))
                sp.addString("doorSize", res.optString("door_size"))
                sp.addString("old_order_id", res.optString("order_id"))
                if (res.has("active_payment_gateways")) {
                    sp.addString("active_payment_gateway", res.optString("active_payment_gateways"))
                } else {
                    sp.addString("active_payment_gateway", "")
                }

                active_doors = res.optJSONArray("active_doors")


                // Door ids are concatenated with no separator, e.g. ["3", "12"] stores "312".
                if (active_doors != null && active_doors.length() > 0) {
                    val len = active_doors.length()
                    for (i in 0 until len) {
                        doorId = doorId + active_doors.getString(i)
                    }

                }
                sp.addString("door_id", doorId)
                sp.addBoolean("checkTrayStatus", true)

                // The field, not the preference, is what otpCheck and otpCheckCount read.
                checkTrayStatus = true

                requireView().findViewById<Button>(R.id.reset_mpin).isEnabled = true
            }
        }
    }

    /**
     * Only logs. checkTrayStatus stays false, so a correct MPIN from a non-auto-verify user waits
     * in otpCheckCount until the MPIN window runs out.
     */
    override fun handleCheckTrayError() {
        Log.d("CHECK_TRAY_ERROR", "timeout")
    }

    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {

    }

    override fun handleMPINOtpError() {

    }

    override fun handleSubmitMPINError() {

    }

    override fun updateMPINOtpResponse(response: JSONObject) {
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleIvrError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }
    override fun updateGetAccessCodeData(response: JSONObject) {
    }

    override fun handleAccessCodeDataError() {
    }

    /**
     * Cancels the timers that could still touch this view, including errorTimer and the pending
     * auto-verify runnable, and hides the keyboard. requireView is still valid because super is
     * called last, and any exception, such as imm not yet set, is caught so super.onDestroyView
     * still runs.
     */
    override fun onDestroyView() {
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()

            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            errorTimer?.cancel()
            autoVerifyHandler.removeCallbacks(autoVerifyRunnable)
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }
}
