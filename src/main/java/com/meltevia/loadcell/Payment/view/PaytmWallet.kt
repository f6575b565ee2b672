/*
 * Links a wallet to the user's phone through a one-time password, then moves on to the door
 * screen. initVariables sets up the toolbar and a confirm-to-cancel back button, shows the
 * keyboard, builds both models with this fragment as their callback, sends the OTP request on a
 * background thread and starts a 60 s countdown back to the payment list. The OTP reply stores a
 * state string; submit sends it with the typed code and phone for validation. A true status
 * records the gateway and opens DoorOpenFragment, while errors show the activity's error screen
 * and return to PaymentList after 3 s.
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.eyalbira.loadingdots.LoadingDots
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

class PaytmWallet : BaseFragment(),PaytmPresenter,PaymentPresenter {
    /**
     * Set from the OTP field on every submit tap, before the length check, and read by validateOtp
     * on a background thread.
     */
    internal lateinit var paytm_wallet_otp:String
    /**
     * Stays uninitialized until getWalletOtpResponse parses a reply, and submit refuses to
     * validate until then.
     */
    internal lateinit var paytm_otp_state:String
    /**
     * The 60 s page countdown: null until startPageTimer runs, cancelled by stopPageTimer.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal lateinit var paytmModel:PaytmModel
    internal lateinit var paymentModel:PaymentModel
    /**
     * Read from preferences just after the OTP request is launched, and used both for the masked
     * header and for the validation payload.
     */
    internal lateinit var phone:String;
    lateinit var sp:SharedPreferenceHelper
    /**
     * Assigned in initVariables. The back-button and success handlers that use it can only run
     * after that.
     */
    lateinit var imm:InputMethodManager
    /**
     * No base view presenter: model replies reach this fragment through the PaytmPresenter and
     * PaymentPresenter methods it implements.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null;
    }

    /**
     * Applies sticky immersive full-screen flags; any exception is printed and swallowed so setup
     * continues.
     */
    fun hideNavigation() {

        try {
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        catch (e:Exception)
        {
            e.printStackTrace();
        }
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_paytm_wallet
    }

    override fun initVariables(view: View) {
        hideNavigation()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.link_paytm_wallet)
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        // Hides the keyboard, then opens a non-cancellable dialog. "Yes" leaves for PaymentList
        // and "Cancel" only re-applies the immersive flags.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            imm.hideSoftInputFromWindow(getView()!!.windowToken, 0)
            FancyAlertDialog.Builder(activity as Activity)
                .setTitle("Cancel Payment?")
                .setMessage("Are you sure you want to cancel this payment?")
                .setNegativeBtnText("Cancel")
                .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                .setPositiveBtnText("Yes")
                .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                .setAnimation(Animation.POP)
                .isCancellable(false)
                .setIcon(R.drawable.error, Icon.Visible)
                .setBackgroundColor(Color.parseColor("#3C2562"))
                .OnNegativeClicked(object : FancyAlertDialogListener {
                    override fun OnClick() {
                        hideNavigation();
                    }
                })
                .OnPositiveClicked(object : FancyAlertDialogListener {
                    override fun OnClick() {
                        try {
                            // The page timer is stopped first so its onFinish cannot replace the
                            // fragment a second time after the user has left.
                            stopPageTimer()
                            (activity!! as MainActivity).fragmentReplace(PaymentList())
                        }
                        catch (e:Exception)
                        {
                            e.printStackTrace()
                        }

                    }
                })
                .build()
        }
        // Logs the page-load event with an empty parameter map.
        EventLogger.addEvent(context!!,Event.PAYTM_PAGE_LOADED, HashMap())
        getView()!!.findViewById<EditText>(R.id.paytm_otp)!!.requestFocus()
        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard up for the OTP field focused above.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        // Both models receive this fragment as the presenter their results are delivered to.
        paytmModel = PaytmModel(view.context,this)
        paymentModel = PaymentModel(view.context,this)
        // requestOtp() reads sp on a background thread, so it has to be set first
        sp = SharedPreferenceHelper("Load_cell_data",context)
        requestOtp()
        // The header shows characters 6 to 9 of the stored phone, so it needs at least 10
        // characters. For example, "9876543210" gives "******3210". A shorter value throws here.
        this.phone = sp.getString("user_phone")
        getView()!!.findViewById<TextView>(R.id.paytm_header_msg)!!.text = "One Time Password has been sent to your mobile ******"+this.phone.subSequence(6,10)+", please enter the same here to link your wallet"
        startPageTimer()
        getView()!!.findViewById<CircularProgressButton>(R.id.paytm_submit_otp)!!.setOnClickListener {
            this.paytm_wallet_otp=getView()!!.findViewById<EditText>(R.id.paytm_otp)!!.text.toString()
            // Only an input of exactly 6 characters is sent, and only once the OTP request's
            // reply has given its state. Anything else tints the field red, and the page timer
            // keeps running.
            if(this.paytm_wallet_otp=="" || this.paytm_wallet_otp.length!=6 || !this::paytm_otp_state.isInitialized)
            {
                getView()!!.findViewById<EditText>(R.id.paytm_otp)!!.backgroundTintList = ColorStateList.valueOf(Color.RED)
            }
            else {
                // Stopping the countdown here keeps it from replacing the page while validation is
                // in flight; failure handling then brings its own 3 s reset.
                stopPageTimer()
                // The spinner is stopped only on a true status; every other outcome leaves this
                // page.
                getView()!!.findViewById<CircularProgressButton>(R.id.paytm_submit_otp)!!.startAnimation()
                validateOtp()
            }
        }

    }
    /**
     * Builds {"mobile": stored phone} and hands it to the model inside doAsync, so the network
     * call stays off the main thread.
     */
    private fun requestOtp()
    {
        doAsync {
            val data= JSONObject()
            data.put("mobile",sp.getString("user_phone"))
            paytmModel.paytmWalletOtp(data)
        }
    }
    /**
     * Sends the OTP reply's state, the typed code and the phone together in one payload.
     */
    private fun validateOtp()
    {
        doAsync {
            val data= JSONObject()
            // paytm_otp_state is set only by getWalletOtpResponse; the submit button calls this
            // only after that reply has set it.
            data.put("state",this@PaytmWallet.paytm_otp_state)
            data.put("otp",this@PaytmWallet.paytm_wallet_otp)
            data.put("mobile",this@PaytmWallet.phone)
            paytmModel.validateWalletOtp(data)
        }
    }
    /**
     * Builds {"mobile": phone} for the wallet consult call on a background thread.
     */
    private fun consultWallet()
    {
        doAsync {
            val data= JSONObject()
            data.put("mobile",this@PaytmWallet.phone)
            paytmModel.paytmWalletConsult(data)
        }
    }
    /**
     * The 3 s reset countdown created by either error handler. It is lateinit, so onDestroyView
     * checks isInitialized before cancelling it.
     */
    internal lateinit var timedOutTimer:android.os.CountDownTimer
    private fun startPageTimer()
    {
        // Runs 60 s, ticking each second. With 45 500 ms left, 45500/1000 = 45 formats to "00:45
        // sec left".
        this.countDownTimer=object:android.os.CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val strSec =String.format("%02d",millisUntilFinished/1000)
                // getView()!! would throw if a tick arrived after the view was destroyed;
                // onDestroyView cancels this timer to prevent that.
                getView()!!.findViewById<TextView>(R.id.paytm_wallet_timer).text ="00:"+strSec + " sec left"

            }

            // On expiry the user is sent back to PaymentList without any payment.
            override fun onFinish() {
                (activity!! as MainActivity).fragmentReplace(PaymentList())
            }
        }.start()
    }
    fun stopPageTimer()
    {
        // Safe before the timer exists; cancel only stops future ticks and onFinish.
        if (countDownTimer != null) { countDownTimer!!.cancel() }
    }
    /**
     * Both timers are cancelled so none of their callbacks touch a destroyed view or detached
     * activity.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopPageTimer()
        if (this::timedOutTimer.isInitialized) timedOutTimer.cancel()
    }

    /**
     * Pairs with hideloader: a white background and visible dots here, and the gradient with
     * hidden dots there.
     */
    private fun showloader()
    {
        getView()!!.findViewById<RelativeLayout>(R.id.frag_parent).setBackgroundResource(R.drawable.background_white)
        getView()!!.findViewById<LoadingDots>(R.id.loader).visibility = View.VISIBLE
    }

    private fun hideloader()
    {
        getView()!!.findViewById<RelativeLayout>(R.id.frag_parent).setBackgroundResource(R.drawable.gradient_background)
        getView()!!.findViewById<LoadingDots>(R.id.loader).visibility = View.GONE
    }
    /**
     * Runs on the UI thread. It fills the shared error screen, hides its retry button and counts
     * down 3 s before returning to PaymentList.
     */
    override fun handleWalletOtpError(s: String?) {
        getActivity()?.runOnUiThread(object:Runnable
        {
            override fun run() {
                // The page countdown stops, so it cannot replace the page under the error.
                stopPageTimer()
                (activity!! as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.setText("Unable to send OTP")
                activity?.findViewById<TextView>(R.id.error_text2)?.setText("")
                activity?.findViewById<TextView>(R.id.error_timer)?.setVisibility(View.VISIBLE)
                activity?.findViewById<Button>(R.id.error_tryagain)?.setVisibility(View.INVISIBLE)
                activity?.findViewById<ImageView>(R.id.error_img)?.setBackground(resources.getDrawable(R.drawable.empty_verification_failed,null))
                // With 2 000 ms left a tick shows "Resetting in  00: 02". onFinish replaces the
                // fragment before hiding the error overlay.
                timedOutTimer = object: CountDownTimer(3000,1000)
                {
                    override fun onFinish() {
                        (activity!! as MainActivity).fragmentReplace(PaymentList())
                        (activity!! as MainActivity).hideError()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        val strSec =String.format("%02d",millisUntilFinished/1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.setText("Resetting in  00: " + strSec)
                    }
                }.start()
            }
        })
    }

    /**
     * Same error screen and 3 s reset as the OTP error. The page timer was already stopped when
     * submit passed its checks.
     */
    override fun handleWalletValidateError(s: String?) {
        getActivity()?.runOnUiThread(object:Runnable
        {
            override fun run() {
                (activity!! as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.setText("Unable to link your wallet")
                activity?.findViewById<TextView>(R.id.error_text2)?.setText("")
                activity?.findViewById<TextView>(R.id.error_timer)?.setVisibility(View.VISIBLE)
                activity?.findViewById<Button>(R.id.error_tryagain)?.setVisibility(View.INVISIBLE)
                activity?.findViewById<ImageView>(R.id.error_img)?.setBackground(resources.getDrawable(R.drawable.empty_verification_failed,null))
                timedOutTimer = object: CountDownTimer(3000,1000)
                {
                    override fun onFinish() {
                        (activity!! as MainActivity).fragmentReplace(PaymentList())
                        (activity!! as MainActivity).hideError()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        val strSec =String.format("%02d",millisUntilFinished/1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.setText("Resetting in  00: " + strSec)
                    }
                }.start()
            }
        })
    }

    /**
     * Consult failures are ignored.
     */
    override fun handleWalletConsultError(s: String?) {

    }

    /**
     * JSONObject throws on null or malformed text and getString throws if "state" is missing. In
     * either case the state stays uninitialized and submit keeps tinting the field red.
     */
    override fun getWalletOtpResponse(res: String?) {
        Timber.d(res)
        val response = JSONObject(res)
        this.paytm_otp_state = response.getString("state")
    }

    override fun getValidateOtpResponse(res: String?) {
        val response = JSONObject(res)
        // getBoolean throws if "status" is missing. A false status shows the "Unable to link your
        // wallet" screen and 3 s reset, as a failed validation request does.
        if(response.getBoolean("status"))
        {
            // The success path touches views, so it is posted to the UI thread.
            activity!!.runOnUiThread(object:Runnable{
                override fun run() {
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    // Ends the spinner started when submit passed its checks.
                    getView()!!.findViewById<CircularProgressButton>(R.id.paytm_submit_otp)!!.stopAnimation()
                    // Records "paytm_wallet" as the payment gateway before moving on to the door
                    // screen.
                    paymentModel.sendPaymentGateway("paytm_wallet")
                    // The keyboard is hidden while this view's window token is still valid, before
                    // the fragment is replaced.
                    imm.hideSoftInputFromWindow(getView()!!.windowToken, 0)
                    (activity!! as MainActivity).fragmentReplace(DoorOpenFragment())
                }
            })
        }
        else
        {
            // An empty message is passed because the handler ignores its argument.
            handleWalletValidateError("")
        }
    }

    override fun getConsultResponse(res: String?) {

    }

    /**
     * This and the remaining overrides are empty implementations required by the two presenter
     * interfaces. QR, UPI, card and other-gateway callbacks do nothing on this page.
     */
    override fun updateQr(res: String?) {

    }

    override fun updateStatus(res: String?) {
    }

    override fun handleQrError(s: String) {

    }

    override fun handleStatusError(s: String) {

    }

    override fun getUpiQRResponse(res: String?) {
    }

    override fun getUpiStatus(res: String?) {
    }

    override fun handlUpiQRError(s: String) {
    }

    override fun handleUpiStatusError(s: String) {
    }

    override fun getUpiRefundResponse(res: String?) {
    }

    override fun handleUpiRefundError(res: String?) {

    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {

    }

    /**
     * Eligibility, initiate, debit and link callbacks from other payment flows are not handled
     * here.
     */
    override fun updateLpEligibilty(res: String) {}

    override fun updateLpInitiate(res: String?) {
    }

    override fun handleNetworkError() {

    }

    override fun updateOlaEligibility(res: String?) {
    }

    override fun updateOlaDebit(res: String?) {
    }

    override fun updateOlaLink(res: Boolean) {
    }

    /**
     * The payment-gateway reply from sendPaymentGateway is not used; navigation to the door screen
     * has already happened.
     */
    override fun updateSendPaymentResponse(res: String) {
    }

    override fun updatePendingAmtResponse(res: String) {
    }

    override fun updateGetStoredCards(res: String?) {
    }

}
