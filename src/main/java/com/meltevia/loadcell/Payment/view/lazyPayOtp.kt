/*
 * Runs the LazyPay OTP screen. On load it asks the payment model to send an OTP to the phone
 * number stored in shared preferences, then lets the user type the code and submit it for
 * validation. Replies arrive through the presenter callbacks updateLpInitiate and
 * updateLpValidate, which move to the UI thread before changing views. Three CountDownTimer fields
 * share the screen's lifetime: a 60-second page limit that falls back to PaymentList, a 10-second
 * delay before resend is offered, and a 4-second error countdown. onDestroyView cancels all three;
 * a valid OTP leads to PickProductFragment, while a failure or timeout returns to PaymentList.
 */
package com.meltevia.loadcell.Payment.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.lazyPayOtpModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.lazyPayOtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class lazyPayOtp : BaseFragment(), lazyPayOtpPresenter, PaymentPresenter {

    /**
     * Sixty-second limit for entering the OTP. It is started in initVariables, restarted from full
     * length when initiation succeeds, and cancelled on submit, on error or when the view is
     * destroyed.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var resendTimer: CountDownTimer? = null
    /**
     * Created only in handleNetworkError, so it stays null unless the error view has been shown.
     */
    internal var errorTimer: CountDownTimer? = null
    /**
     * Sends the entered OTP for validation and reports the result back through updateLpValidate.
     */
    internal lateinit var lazyPayModel: lazyPayOtpModel
    /**
     * Starts the OTP flow, reporting through updateLpInitiate, and later records the chosen
     * payment gateway.
     */
    internal lateinit var paymentModel: PaymentModel
    /**
     * Read once in initVariables and used in both the initiate request and the validate request.
     */
    internal lateinit var phone: String
    lateinit var sp: SharedPreferenceHelper
    internal lateinit var userotp: String
    lateinit var imm: InputMethodManager

    override fun setLayoutId(): Int {
        return R.layout.fragment_lazypay_otp
    }



    /**
     * The models and phone must be assigned before initiate() runs, because initiate() reads these
     * lateinit properties and would throw if either were unset.
     */
    override fun initVariables(view: View) {
        val tool = activity!!.findViewById<View>(R.id.toolbar_wrap)
        tool.visibility = View.VISIBLE

        hideNavigation()

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open so the OTP can be typed at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        lazyPayModel = lazyPayOtpModel(view.context, this)
        paymentModel = PaymentModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")
        EventLogger.addEvent(context!!, Event.LAZYPAY_PAGE_LOADED, HashMap())
        // Sends the OTP request. The answer arrives later in updateLpInitiate.
        initiate()
        (activity!! as MainActivity).showBackBtn()

        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text ="Enter Lazypay OTP\n4 digit OTP"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        requireView().findViewById<EditText>(R.id.lp_otp)?.requestFocus()
        requireView().findViewById<EditText>(R.id.lp_otp)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

            // Any edit resets the red tint set by an empty submit back to gray.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.lp_otp).backgroundTintList = ColorStateList.valueOf(
                    Color.GRAY)
            }
        })
        // Each tick shows the whole seconds left, so 45300 ms gives 45 and the label "00:45 sec
        // left". On finish the user is sent back to PaymentList.
        countDownTimer = object : CountDownTimer(1 * 60 * 1000.toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<TextView>(R.id.lp_timer)?.text = ("00:" + strSec + " sec left")
            }

            override fun onFinish() {
                try {
                    (activity!! as MainActivity).fragmentReplace(PaymentList())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        }
        countDownTimer?.start()

        // Ten-second delay. Its onFinish resets the label, and it is the only place in this class
        // that enables the resend button and turns it green.
        resendTimer = object : CountDownTimer(10 * 1000.toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.text = ("Resend OTP in "+strSec+" sec")
            }

            override fun onFinish() {
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.text = "Resend OTP"
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.setTextColor(resources.getColor(R.color.green))
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.isEnabled = true
            }

        }
        resendTimer?.start()

        // Only an empty field is rejected, shown by a red underline tint. Any non-empty text stops
        // both timers, starts the button's progress animation and is sent for validation.
        requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp)?.setOnClickListener{
            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            userotp = requireView().findViewById<EditText>(R.id.lp_otp).text.toString()
            if(userotp!=""){
                countDownTimer!!.cancel()
                resendTimer!!.cancel()
                requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp)!!.startAnimation()
                try {
                    // The request body is an array of three single-key objects in the order
                    // mobile, email (left empty) and OTP.
                    val data = JSONArray()

                    val mobile = JSONObject()
                    mobile.put("mobile", phone)

                    val email = JSONObject()
                    email.put("email", "")

                    val otp = JSONObject()
                    otp.put("OTP", userotp)

                    data.put(mobile)
                    data.put(email)
                    data.put(otp)

                    lazyPayModel.lazyPayValidate(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else{
                requireView().findViewById<EditText>(R.id.lp_otp).backgroundTintList = ColorStateList.valueOf(
                    Color.RED)
            }
        }

        // Leaving through the toolbar back button logs a cancel event before returning to
        // PaymentList.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.LAZYPAY_LINK_CANCELLED, HashMap())
            (activity!! as MainActivity).fragmentReplace(PaymentList())
        }

        // Resend swaps in a fresh instance of this fragment. Its initVariables calls initiate()
        // again and restarts every timer.
        requireView().findViewById<Button>(R.id.lp_resendOtp).setOnClickListener{
            (activity!! as MainActivity).fragmentReplace(lazyPayOtp())
        }

    }

    /**
     * Sends a one-element array holding the mobile number. The result is delivered to
     * updateLpInitiate.
     */
    private fun initiate() {
        hideNavigation()
        val data = JSONArray()
        val params = JSONObject()
        params.put("mobile", phone)
        data.put(params)
        paymentModel.lazyPayInitiate(data)
    }

    /**
     * Called at load, after submit and in the success and error handlers to keep the system bars
     * hidden. A missing activity or window turns it into a no-op.
     */
    fun hideNavigation() {
        try {
            activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        // Any failure here is only printed, so super.onDestroyView() below still runs.
        try {
            requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp).dispose()
            // Cancelling here stops pending ticks from calling requireView() or activity!! after
            // the view is gone, which would throw.
            resendTimer?.cancel()
            errorTimer?.cancel()
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
                countDownTimer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroyView()
    }

    /**
     * No base view presenter is used. This fragment itself acts as the presenter for both models.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The status is compared as a string ignoring case, so "true" and "TRUE" both count as
     * success. A value other than true or false leaves the screen as it is, and malformed JSON is
     * only printed.
     */
    override fun updateLpValidate(res: String?) {
        try{
            val json = JSONObject(res)
            if (json.getString("status").equals("true", ignoreCase = true)) {
                // View changes are posted to the UI thread. If the fragment has no activity, the
                // block never runs.
                activity?.runOnUiThread {
                    EventLogger.addEvent(context!!, Event.LAZYPAY_LINK_SUCCESS, HashMap())
                    EventLogger.addEvent(context!!, Event.LAZYPAY_DEBIT_SUCCESS, HashMap())
                    requireView().findViewById<LinearLayout>(R.id.lp_loader).visibility = View.INVISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.lp_otp_layout).visibility = View.GONE
                    val tool = activity!!.findViewById<View>(R.id.toolbar_wrap)
                    tool.visibility = View.GONE
                    requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp)!!.stopAnimation()
                    requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp)!!.visibility= View.INVISIBLE
                    imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                    hideNavigation()
                    // Records lazypay as the payment gateway before moving on to product
                    // selection.
                    paymentModel.sendPaymentGateway("lazypay")
                    (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                }
            } else if (json.getString("status").equals("false", ignoreCase = true)) {
                handleNetworkError()
            }
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Eligibility replies are ignored on this screen.
     */
    override fun updateLpEligibilty(res: String) {
    }

    /**
     * org.json's getBoolean accepts a JSON boolean or the strings "true" and "false"; a missing
     * key throws and is only printed. A true status restarts the 60-second timer, so the limit
     * counts from when the OTP was sent, and reveals the OTP layout. Any other value goes to
     * handleNetworkError.
     */
    override fun updateLpInitiate(res: String?) {
        try{
            val json = JSONObject(res)
            if (json.getBoolean("status")) {
                activity?.runOnUiThread {
                    countDownTimer!!.start()
                    requireView().findViewById<RelativeLayout>(R.id.lp_otp_layout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.lp_loader).visibility = View.INVISIBLE
                    val tool = activity!!.findViewById<View>(R.id.toolbar_wrap)
                    tool.visibility = View.VISIBLE
                }

            } else{
                handleNetworkError()
            }
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The remaining PaymentPresenter callbacks below are no-ops in this fragment.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun updateGetStoredCards(res: String?) {
    }

    override fun updateSendPaymentResponse(res: String) {
    }

    override fun updateOlaEligibility(res: String?) {
    }

    override fun updatePendingAmtResponse(res: String) {
    }

    override fun updateOlaDebit(res: String?) {
    }

    /**
     * Shared failure path for both the initiate and validate replies. It stops the OTP timers,
     * hides the keyboard and toolbar, and fills MainActivity's error view with a fixed message.
     */
    override fun handleNetworkError() {
        activity?.runOnUiThread {
            countDownTimer!!.cancel()
            resendTimer!!.cancel()
            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            val tool = activity!!.findViewById<View>(R.id.toolbar_wrap)
            tool.visibility = View.GONE
            (activity!! as MainActivity).showError()

            // The try-again button is hidden, so the error view clears only when the countdown
            // below runs out.
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<TextView>(R.id.error_text1)?.text = "Unable to validate mobile number"
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed,null)
            // Four-second countdown, so 2600 ms left shows "Resetting in  00: 02". On finish it
            // hides the error view and returns to PaymentList.
            errorTimer = object : CountDownTimer(4 * 1000.toLong(), 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in  00: $strSec"
                }

                override fun onFinish() {
                    (activity!! as MainActivity).hideError()
                    (activity!! as MainActivity).fragmentReplace(PaymentList())
                }

            }
            errorTimer?.start()
        }
    }

    override fun updateOlaLink(res: Boolean) {
    }
}
