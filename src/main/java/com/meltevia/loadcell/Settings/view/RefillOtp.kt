/*
 * Verifies a refill agent, either with a 4-digit SMS PIN or with a refill ID, before opening
 * machine settings. On start it reads the stored agent phone, sends an OTP request through
 * OtpModel on a background thread and starts a 60-second countdown that returns to the phone entry
 * screen when it runs out. The model calls back updateRefillOtpResponse, which stores the expected
 * PIN, the mode in allowed, the door size and the active doors, then sets up the input field for
 * that mode. otpCheck compares the user's input against that stored state. A match goes to
 * MachineSettings, and an error shows a three-second overlay before going back to phone entry or
 * setup.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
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

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Acts as its own OtpPresenter, so OtpModel delivers results straight to the callbacks below; only
 * the refill OTP pair does any work.
 */
class RefillOtp : BaseFragment(), OtpPresenter {

    override fun setLayoutId(): Int {
        return R.layout.fragment_otp
    }

    /**
     * Drives the three-second reset countdown in showError and is cancelled in onDestroyView.
     */
    var errorResetTimer: CountDownTimer? = null
    /**
     * Collects active door ids, each followed by a comma, so ["3","7"] becomes "3,7,". It is
     * appended to and never cleared, so a second successful response adds to the earlier text.
     */
    private var doorId : String = ""
    internal var countDownTimer: CountDownTimer? = null
    internal var resendEnableTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    internal var otpCheckCountdowntimer: CountDownTimer? = null
    /**
     * Expected PIN from the server as text; it stays empty until a successful response arrives,
     * and otpCheck uses that empty state to tell that no response has come yet.
     */
    internal var otpValue: String = ""
    /**
     * Latest text of the input field, copied on every text change.
     */
    internal var userotp: String = ""
    internal lateinit var otpModel : OtpModel
    internal lateinit var phone : String
    lateinit var sp : SharedPreferenceHelper
    lateinit var imm : InputMethodManager
    /**
     * Refill IDs accepted in refill-ID mode, filled from the response's refill_id array.
     */
    private val refillId = arrayListOf<String>()
    /**
     * Set when otpCheck had to request the OTP again because none had arrived; it makes the
     * response handler re-run otpCheck and makes the error handler show an error.
     */
    private var otpRetryFlag : Boolean = false
    /**
     * Remaining milliseconds last reported by the 60-second timer; otpCheckCount starts from this
     * value.
     */
    internal var  otpMillisFinished : Long = 0
    /**
     * Mode from the server: otpCheck treats 1 as PIN mode and any other value, including the
     * default 0, as refill-ID mode.
     */
    internal var allowed : Int = 0

    /**
     * The OTP request is sent before the UI setup. The loader stays visible and the PIN layout
     * hidden until the response handler swaps them.
     */
    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context,this)
        // The phone number is read from a preferences file that the phone entry screen also
        // writes.
        sp = SharedPreferenceHelper("Load_cell_data",context)
        phone = sp.getString("refill_agent_phone")
        sendOtp()

        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.otp_loader).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.GONE

        EventLogger.addEvent(context!!, Event.REFILL_OTP_PAGE_LOADED,HashMap<String,String>())

        // Counts 60000 ms in 1000 ms steps. For 42500 ms left the label reads "00:42 sec left".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            // 1000 = 1 second interval
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                val seconds = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<TextView>(R.id.timer)?.text = "00:$seconds sec left"
            }

            // On timeout the field is locked and the keyboard hidden. The stored phone is cleared
            // so the phone screen starts empty.
            override fun onFinish() {
                requireView().findViewById<EditText>(R.id.otp).isFocusableInTouchMode = false
                requireView().findViewById<EditText>(R.id.otp).isFocusable = false
                imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.otp).windowToken, 0)
                sp.addString("refill_agent_phone","")
                resendEnableTimer?.cancel()
                (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
            }
        }.start()

        // The submit button is visible only in refill-ID mode; PIN mode checks automatically.
        requireView().findViewById<Button>(R.id.submitRefill).setOnClickListener{
            otpCheck()
        }

        requireView().findViewById<EditText>(R.id.otp).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            // Every edit resets the red error tint to gray and copies the text. In PIN mode the
            // fourth character starts the check at once, and the back button stays hidden until a
            // failure branch shows it again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                userotp = requireView().findViewById<EditText>(R.id.otp)!!.text.toString()
                if (allowed == 1 && userotp.length == 4){
                    (activity!! as MainActivity).hideBackBtn()
                    otpCheck()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })

        // The back button belongs to the activity's toolbar, so it is rebound here to return to
        // phone entry and hide any error overlay.
        activity?.apply {
            findViewById<Button>(R.id.back_btn)?.setOnClickListener {
                resendEnableTimer?.cancel()

                (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
                (activity!! as MainActivity).hideError()
            }
        }
    }

    /**
     * Returns no presenter because OtpModel was given this fragment directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
       return null
    }


    /**
     * Runs the network request off the main thread; its result comes back through
     * updateRefillOtpResponse or handleRefillOtpError.
     */
    private fun sendOtp(){
       doAsync {
           otpModel.sendRefillOtpRequest(phone)
       }
    }

    /**
     * The progress bar is shown first, and each failure branch hides it again.
     */
    private fun otpCheck(){
        requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.VISIBLE
        if (allowed == 1 ){
            // No PIN has arrived yet. The 60-second timer restarts, the retry flag is set and a
            // new request is sent, and the response handler then calls otpCheck again.
            if (otpValue == ""){
                resendOtp()
                otpRetryFlag = true
                doAsync {
                    otpModel.sendRefillOtpRequest(phone)
                }
            }else if (userotp != "" && userotp == otpValue){
                countDownTimer!!.cancel()
                otpTrue()
            }else{
                // An empty input only turns the field red; a wrong input is also cleared.
                if (userotp == ""){
                    (activity!! as MainActivity).showBackBtn()
                    requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }else{
                    (activity!! as MainActivity).showBackBtn()
                    requireView().findViewById<EditText>(R.id.otp).setText("")
                    requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        }else{
            // The input must equal one of the server's refill IDs. For IDs ["R12","R15"], typing
            // "R15" passes and is saved as refill_id.
            if (userotp != "" && refillId.contains(userotp)){
                countDownTimer!!.cancel()
                sp.addString("refill_id",userotp)
                otpTrue()
            }else{
                (activity!! as MainActivity).showBackBtn()
                requireView().findViewById<EditText>(R.id.otp).setText("")
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
            }
        }
    }

    /**
     * The first tick cancels the timer and calls otpTrue, so it runs once, right after start. When
     * otpMillisFinished is 0 it runs through onFinish instead.
     */
    fun otpCheckCount(){
         otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
                 // 1000 = 1 second interval
                override fun onTick(millisUntilFinished: Long) {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }

                override fun onFinish() {
                   otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
          }.start()
    }

    /**
     * Immersive sticky flags hide the status and navigation bars. Callers reapply them after
     * hiding the keyboard because they can reappear then.
     */
    internal fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }


    /**
     * Posts to the UI thread because it is called from the network callback. Error code 1 leads to
     * SetupFragment, and any other code leads to RefillPhoneFragment.
     */
    private fun showError(s: String, errorCode : Int) {
        activity!!.runOnUiThread{
            imm.hideSoftInputFromWindow(requireView().windowToken,0)
            hideNavigation()
            (activity!! as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = s
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            // A 3000 ms countdown; at 2400 ms left the label reads "Resetting in 00: 02". The
            // stored phone is cleared before switching screens.
            errorResetTimer = object : CountDownTimer(3000, 1000) {
                // 1000 = 1 second interval
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)
                        ?.text = "Resetting in 00: $seconds"
                }

                override fun onFinish() {
                    sp.addString("refill_agent_phone","")
                    // this code will be executed after the specified time interval has elapsed
                    resendEnableTimer?.cancel()
                    if (errorCode == 1){
                        (activity!! as MainActivity).fragmentReplace(SetupFragment())
                        (activity!! as MainActivity).hideError()
                    }else{
                        (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
                        (activity!! as MainActivity).hideError()
                    }

                }
            }.start()
        }

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * Restarts the 60-second countdown from the full minute rather than resuming it.
     */
    fun resendOtp() {
       countDownTimer!!.start()
    }

    /**
     * Keyboard and navigation cleanup sits in a try block so that a failure there doesn't block
     * saving the start timestamp and opening MachineSettings.
     */
    fun otpTrue() {
        activity!!.runOnUiThread{
            try {
                imm.hideSoftInputFromWindow(requireView().windowToken,0)
                hideNavigation()
                resendEnableTimer?.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            sp.addString("refill_started",CommonUtil.getTimeStampinString())
            (activity!! as MainActivity).fragmentReplace(MachineSettings())
        }
    }

    /**
     * Cancels the countdowns so their callbacks don't call requireView on a destroyed view. The
     * try block keeps a failure in that cleanup from skipping super.onDestroyView.
     */
    override fun onDestroyView() {
        try {
            countDownTimer!!.cancel()
            errorResetTimer?.cancel()
            imm.hideSoftInputFromWindow(requireView().windowToken,0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    /**
     * Only the view changes are posted to the UI thread; the JSON is parsed on the calling thread,
     * so the later UI updates are posted on their own.
     */
    override fun updateRefillOtpResponse(response: JSONObject) {
        activity!!.runOnUiThread{
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = phone
            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.otp_loader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.mpin_actions).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.VISIBLE

            requireView().findViewById<EditText>(R.id.otp).requestFocus()
            imm.showSoftInputFromInputMethod(requireView().findViewById<EditText>(R.id.otp).windowToken,InputMethodManager.SHOW_FORCED)
        }
        if (response.has("success") && response.getBoolean("success")){
            // The PIN is read as an integer and turned into text, so 4821 becomes "4821" for the
            // string comparison in otpCheck.
            otpValue = response.getInt("otp").toString()
            allowed = response.optInt("allowed")
            val doorSize = response.optString("door_size")
            sp.addString("doorSize",doorSize)
            // active_doors is required: getJSONArray throws when it is missing, unlike the opt
            // calls around it.
            val data = response.getJSONArray("active_doors")
            if (data.length() > 0){
                for (i in 0 until data.length()){
                    doorId += data.getString(i) + ","
                }
            }
            sp.addString("activeDoors",doorId)
            // Mode 0 shows the submit button and allows up to 15 characters for a refill ID. Every
            // other value shows the SMS prompt with the phone and a 4-character PIN limit.
            if (allowed == 0){
                val refillJson = response.optJSONArray("refill_id")
                if (refillJson != null && refillJson.length() != 0 ){
                    for (i in 0 until refillJson.length()){
                        refillId.add(refillJson.getString(i))
                    }
                }
                activity!!.runOnUiThread{
                    requireView().findViewById<Button>(R.id.submitRefill).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.pin_msg).text = "Please enter the Refill ID"
                    requireView().findViewById<EditText>(R.id.otp).hint = "Enter refill id"
                    requireView().findViewById<EditText>(R.id.otp).filters = arrayOf(InputFilter.LengthFilter(15))
                }
            }else{
                activity!!.runOnUiThread{
                    requireView().findViewById<Button>(R.id.submitRefill).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.pin_msg).text = resources.getString(R.string.enter_pin_check_sms_on_your_phone_from_neuu) + phone
                    requireView().findViewById<EditText>(R.id.otp).hint = "Enter 4 digit PIN"
                    requireView().findViewById<EditText>(R.id.otp).filters = arrayOf(InputFilter.LengthFilter(4))
                }
            }

            // The retry flag is cleared before the pending check runs, so the next check doesn't
            // request the OTP a second time.
            if(otpRetryFlag){
                activity!!.runOnUiThread{
                    otpRetryFlag = false
                    otpCheck()
                }
            }
        }else if (response.has("message") && response.getString("message") != ""){
            showError(response.getString("message"),0)
        }

    }

    /**
     * A failure only shows an error while a retry is pending, and then it returns to setup (code
     * 1). Otherwise it is only logged.
     */
    override fun handleRefillOtpError() {
        Log.d("OTP_ERROR","timeout")
        if(otpRetryFlag){
            otpRetryFlag = false
            activity!!.runOnUiThread{
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                showError("Unable to verify mobile number",1)
            }
        }
    }


    /**
     * The remaining OtpPresenter callbacks serve other OTP flows and do nothing on this screen.
     */
    override fun updateCheckTrays(response: String?) {

    }

    override fun handleCheckTrayError() {

    }

    override fun updateOtpResponse(response: JSONObject) {

    }




    override fun handleOtpError() {

    }

    override fun updateGetAccessCodeData(response: JSONObject) {

    }

    override fun handleAccessCodeDataError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {
    }

    override fun handleIvrError() {

    }

    override fun updateSubmitMPINResponse(response: JSONObject) {

    }

    override fun handleSubmitMPINError() {

    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun handleMPINOtpError() {

    }
}
