/*
 * Lets the user enter and confirm a new four-digit MPIN, sends it with the stored phone number and
 * imei through OtpModel, and moves to the next screen based on the result. initVariables sets up
 * the toolbar and starts a 60-second entry countdown. It also wires the field watcher, the back
 * button and the submit button. A valid submit stops the entry countdown, starts a 30-second
 * submit countdown, disables the button and calls submitMPIN. OtpModel then answers through
 * updateSubmitMPINResponse or handleSubmitMPINError, which open the activity's overlay with either
 * a success message or an error. The timers are kept in fields so cancelTimers and onDestroyView
 * can stop them.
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

import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as the OtpPresenter callback target for OtpModel; among the model callbacks, only the two
 * submit-MPIN ones have bodies here.
 */
class ResetMpinSetupFragment : BaseFragment(), OtpPresenter {
    lateinit var sp: SharedPreferenceHelper
    private lateinit var otpModel: OtpModel
    private lateinit var alertCreate: AlertDialog
    private lateinit var phone: String

    lateinit var speakerbox: Speakerbox
    private var otpMillisFinished: Long = (5 * 60 * 1000).toLong()
    private var errorTimer: CountDownTimer? = null
    private var timer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    /**
     * Holds the 60-second entry window; when it runs out, the user is sent back to
     * OtpPhoneFragment.
     */
    private var mpinTimer: CountDownTimer? = null
    /**
     * Holds the 30-second wait for the submit reply; it also rewrites the submit button text each
     * second.
     */
    private var submitTimer: CountDownTimer? = null
    lateinit var imm: InputMethodManager

    override fun setLayoutId(): Int {
        // Needs the fragment to be attached, since activity!! throws otherwise; the Speakerbox is
        // built on the application context.
        speakerbox = Speakerbox(activity!!.getApplication())
        return R.layout.fragment_mpin_setup
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {

        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", this.context)
        // Read once here and reused in the submit payload, so a phone number stored later is not
        // picked up.
        phone = sp.getString("user_phone")
        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text="For VIP access"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        imm.showSoftInputFromInputMethod(requireView().findViewById<EditText>(R.id.setup_mpin).windowToken, InputMethodManager.SHOW_FORCED)
        EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_PAGE_LOADED, HashMap<String, String>())

        // Started only once the MPIN has been submitted
        submitTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The seconds are zero-padded to two digits, for example 5000 ms left gives "05"
                // and 29000 ms gives "29".
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<Button>(R.id.submit_mpin).text = "Resetting MPIN ( $strSec sec )"
            }

            override fun onFinish() {
                // Runs only if neither response callback has cancelled this timer within 30
                // seconds; the error overlay then leads to SetupFragment after its own countdown.
                EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_SUBMIT_TIMEOUT, HashMap<String, String>())
                showNoNetworkError("Unable to MPIN\nTry again later")
            }
        }

        mpinTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<TextView>(R.id.mpin_time_out_tv)?.text = "00:$strSec sec left"
            }

            override fun onFinish() {
                // When no MPIN is submitted within the window, this hides the keyboard, stops the
                // other timers and returns to OtpPhoneFragment.
                EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_TIMEOUT, HashMap<String, String>())
                imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.setup_mpin).windowToken, 0)
                cancelTimers()
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity!! as MainActivity).hideError()
            }
        }.start()

        requireView().findViewById<EditText>(R.id.setup_mpin).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every edit resets the tint to gray, clearing any blue or red mark from a rejected
            // submit. The whole field length is checked, so focus jumps to the confirm field as
            // soon as the fourth character is present.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.setup_mpin).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
                if(requireView().findViewById<EditText>(R.id.setup_mpin)!!.text.toString().length==4){
                    requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The back button belongs to the activity, so this listener replaces whatever listener an
        // earlier screen set on it.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_BACK_PRESSED, HashMap<String, String>())
            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
            (activity!! as MainActivity).hideError()
        }
        requireView().findViewById<EditText>(R.id.setup_mpin).requestFocus()
        requireView().findViewById<Button>(R.id.submit_mpin).setOnClickListener {

            // Checks run in a fixed order: the first field must have four characters, then the
            // confirm field, then both must match. Each failure focuses the field at fault and
            // stops before any request is sent.
            if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString().length != 4) {
                requireView().findViewById<EditText>(R.id.setup_mpin).requestFocus()
                requireView().findViewById<EditText>(R.id.setup_mpin).setBackgroundTintList(ColorStateList.valueOf(Color.BLUE))
            } else {
                if (requireView().findViewById<EditText>(R.id.confirm_mpin).text.toString().length != 4) {
                    requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                    requireView().findViewById<EditText>(R.id.confirm_mpin).setBackgroundTintList(ColorStateList.valueOf(Color.BLUE))
                } else {
                    // For example, "1234" and "1243" both pass the length checks but differ here,
                    // so a toast is shown and the confirm field is tinted red.
                    if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString()!=requireView().findViewById<EditText>(R.id.confirm_mpin).text.toString()){
                        Toast.makeText(context!!, "PIN Mismatch", Toast.LENGTH_SHORT).show()
                        requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                        requireView().findViewById<EditText>(R.id.confirm_mpin).setBackgroundTintList(ColorStateList.valueOf(Color.RED))
                    }else{
                    EventLogger.addEvent(
                        context!!,
                        Event.RESET_MPIN_SUBMIT_BUTTON_PRESSED,
                        HashMap<String, String>()
                    )
                    imm.hideSoftInputFromWindow(
                        requireView().findViewById<EditText>(R.id.setup_mpin).windowToken,
                        0
                    )
                    // The payload carries three keys, mobile, mpin and imei, with the imei taken
                    // from the same preferences file as the phone.
                    var data = JSONObject()
                    // Mobile Number
                    data.put("mobile", phone)

                    // MPIN entered
                    data.put("mpin", requireView().findViewById<EditText>(R.id.setup_mpin).text.toString())
                    // imei
                    data.put("imei", sp.getString("imei"))

                    // The entry timer is stopped first so it cannot navigate away while the
                    // request is in flight. The button is disabled so a second tap cannot send a
                    // duplicate request.
                    mpinTimer?.cancel()
                    requireView().findViewById<TextView>(R.id.mpin_time_out_tv).visibility = View.GONE
                    submitTimer?.start()
                    requireView().findViewById<Button>(R.id.submit_mpin).isEnabled = false
                    // The "reset_submit" tag is passed through to OtpModel along with the JSON
                    // string.
                    otpModel.submitMPIN(data.toString(), "reset_submit")
                }
                }
            }

        }
    }

    /**
     * Stops the countdowns and closes the dialog if it is showing. The dismiss check comes last,
     * so an exception there still leaves the earlier cancels done, and the exception is swallowed.
     */
    internal fun cancelTimers() {
        try {
            timer?.cancel()
            timedOutTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            if (alertCreate.isShowing) {
                alertCreate.dismiss()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Posts to the UI thread because it is also reached from model callbacks. It reuses the
     * activity's shared error overlay with the given text and a failure image, and hides the
     * try-again button.
     */
    private fun showNoNetworkError(errorString: String) {
        activity!!.runOnUiThread(Runnable {
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = errorString
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            // Stored in a field so onDestroyView can cancel it; after 3 seconds it moves to
            // SetupFragment and hides the overlay.
            errorTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $strSec"
                }

                override fun onFinish() {
                    cancelTimers()
                    (activity!! as MainActivity).fragmentReplace(SetupFragment())
                    (activity!! as MainActivity).hideError()

                }
            }.start()
        })
    }

    /**
     * Uses the same overlay as showNoNetworkError but with a tick image and a 5-second countdown,
     * after which otpTrue continues to the product list.
     */
    private fun showMpinSuccess(message: String) {
        activity!!.runOnUiThread(Runnable {
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = message
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.tick3, null)
            errorTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $strSec"
                }

                override fun onFinish() {
                    otpTrue()

                }
            }.start()
        })
    }
    internal fun hideNavigation() {
        // Applies sticky immersive fullscreen flags; it is called again before each overlay and
        // navigation because these flags can be cleared while the user interacts.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Finishes a successful reset: it stops the timers, hides the keyboard, swaps in
     * ProductListFragment and hides the overlay.
     */
    fun otpTrue() {
        activity!!.runOnUiThread(Runnable {
            cancelTimers()
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).fragmentReplace(ProductListFragment())
            (activity!! as MainActivity).hideError()
        })
    }
    /**
     * This screen ignores the other OtpPresenter callbacks; the empty bodies from here on only
     * satisfy the interface.
     */
    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun handleOtpError() {

    }

    /**
     * Cancels the submit timer first so its 30-second timeout cannot also open the error overlay.
     */
    override fun updateSubmitMPINResponse(response: JSONObject) {
        submitTimer?.cancel()
        try {
            // A true "result" leads to the success path and false leads to the error path. A
            // missing or non-boolean "result" makes getBoolean throw, and the catch below sends
            // that case down the same error path.
            if (response.getBoolean("result")) {
                EventLogger.addEvent(context!!, Event.MPIN_RESET_SUCCESSFULL, HashMap<String, String>())
                showMpinSuccess("MPIN Set Successfully\nPlease remember this MPIN for future transactions.")
            } else {
                EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, HashMap<String, String>())
                showNoNetworkError("Unable to set MPIN\nTry again later")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, HashMap<String, String>())
            showNoNetworkError("Unable to set MPIN\nTry again later")
        }
    }

    /**
     * Cancels the 30-second wait, then logs the failure event and shows the error overlay on the
     * UI thread, which leads to SetupFragment.
     */
    override fun handleSubmitMPINError() {
        submitTimer?.cancel()
        Log.d("MPIN_OTP_ERROR", "timeout")
        activity!!.runOnUiThread(Runnable {
            EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, HashMap<String, String>())
            showNoNetworkError("Unable to set MPIN\nTry again later")

        })
    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun handleMPINOtpError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun handleIvrError() {

    }


    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {

    }

    override fun updateGetAccessCodeData(response: JSONObject) {

    }

    override fun handleAccessCodeDataError() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateCheckTrays(response: String?) {

    }

    override fun handleCheckTrayError() {

    }

    /**
     * Unlike cancelTimers, this also cancels errorTimer, so a pending overlay countdown cannot
     * navigate after the view is gone. Everything sits in one try block, so the first failure
     * skips the remaining steps, but super.onDestroyView still runs.
     */
    override fun onDestroyView() {
        try{
            timedOutTimer?.cancel()
            timer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            errorTimer?.cancel()
            if(alertCreate.isShowing){
                alertCreate.dismiss()
            }
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        }catch (e: Exception){

        }
        super.onDestroyView()
    }
}
