/*
 * Runs a timed card-tap payment screen. It works out the amount due from stored preferences,
 * starts a 60-second countdown and asks ScanCardModel to read a card, then reacts to the model's
 * callbacks. A read that yields a card number and tid sends an eligibility request with the order
 * id, phone, amount and stored initiate data, and swaps the scan view for a loader. A successful
 * eligibility reply cancels the timers and opens PickProductFragment. Failed reads are retried
 * while more than 10 seconds remain; otherwise, and on timeout or failed validation, showError
 * shows the activity's error panel and returns to OtpPhoneFragment after five seconds.
 */
package com.meltevia.loadcell.ScanCard.view

import android.graphics.Color
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.ScanCard.model.ScanCardModel
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import pl.droidsonroids.gif.GifImageView
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.HashMap

/**
 * Implements ScanCardPresenter so that ScanCardModel, built with this as its second argument,
 * reports card-read and eligibility results back to this fragment.
 */
class ScanCardFragment : BaseFragment(), ScanCardPresenter {
    private var isCardVerified = false
    /**
     * Holds the last card number read; it is sent in the eligibility request and shown in the
     * loader text.
     */
    private var cardNumber = ""
    private lateinit var scanCardModel: ScanCardModel
    var countDownTimer: CountDownTimer? = null
    lateinit var sp : SharedPreferenceHelper
    /**
     * Price plus any pending amount; sent as "amount" and shown in the toolbar heading.
     */
    private var scanCardAmount: Double = 0.0
    /**
     * Seconds left on the scan countdown, updated on every tick. Retry decisions compare it
     * against 10, and it starts at 60 to match the timer length, so a callback before the first
     * tick still retries.
     */
    private var timeRemaining : Int = 60
    /**
     * Shows at most one decimal place and drops a trailing zero, e.g. 150.0 becomes "150" and 42.5
     * stays "42.5".
     */
    internal var df = DecimalFormat("###.#")
    /**
     * Five-second reset countdown created by showError; it stays null until the first error.
     */
    var errorTimer : CountDownTimer?=null

    /**
     * No separate presenter is supplied, because this fragment itself receives the model
     * callbacks.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_scan_card
    }

    /**
     * Order matters: sp and scanCardModel must exist before the amount is computed and startScan
     * runs, since both use them.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility=View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility=View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility=View.GONE
        // Confirmation dialog for the back button. "Yes" logs the back and cancelled events, stops
        // both timers, calls updateOrderId and returns to PaymentList. "Cancel" only reapplies the
        // immersive flags.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener{
            FancyAlertDialog.Builder(activity)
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
                .OnNegativeClicked( object : FancyAlertDialogListener{
                    override fun OnClick() {
                        hideNavigation()
                    }

                })
                .OnPositiveClicked(object : FancyAlertDialogListener{
                    override fun OnClick(){
                        // If any step throws, the exception is only printed and the remaining
                        // steps, including the fragment switch, are skipped.
                        try {
                            EventLogger.addEvent(
                                context!!,
                                Event.QWIKCILVER_BACK_PRESSED,
                                HashMap()
                            )
                            EventLogger.addEvent(
                                context!!,
                                Event.QWIKCILVER_CANCELLED,
                                HashMap()
                            )
                            // Timers are cancelled before the fragment is replaced, so neither
                            // onFinish can run showError or the reset on a screen that is no
                            // longer shown.
                            cancelTimers()
                            hideNavigation()
                            scanCardModel.updateOrderId()
                            (activity!! as MainActivity).fragmentReplace(PaymentList())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                })
                .build()
        }

        EventLogger.addEvent(context!!, Event.QWIKCILVER_PAGE_LOADED, HashMap())


        // Every value this screen reads comes from this preference file: user_pending_amt,
        // calculated_price, order_id, user_phone and qwikcilver_initiate_data.
        sp= SharedPreferenceHelper("Load_cell_data", context)
        scanCardModel = ScanCardModel(view.context, this)

        // The timer is only built here. startScan starts it. It ticks once per second for 60
        // seconds.
        countDownTimer = object: CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, zero-padded: 42,350 ms becomes "42" and 5,900 ms becomes
                // "05", which toInt turns into 5.
                val strSec=String.format("%02d",millisUntilFinished / 1000)
                timeRemaining = strSec.toInt()
                requireView().findViewById<TextView>(R.id.scanTimer).text ="Tap you card within 00: $strSec"
            }

            override fun onFinish() {
                // On timeout the event is logged first; showError then cancels this timer and
                // starts the reset countdown.
                EventLogger.addEvent(context!!, Event.QWIKCILVER_TIMEOUT, HashMap())
                showError("Sorry, we are unable to process your card.")
            }
        }
        // the pending amount is added to the price when there is one
        if(!sp.getString("user_pending_amt").equals("0.0")){
            scanCardAmount = sp.getString("user_pending_amt").toDouble()+sp.getString("calculated_price").toDouble()
        }else{
            scanCardAmount = sp.getString("calculated_price").toDouble()
        }


        activity!!.findViewById<TextView>(R.id.toolbar_heading).text="Pay ₹"+df.format(scanCardAmount)+" by tapping your card"
        isCardVerified = false
        startScan()


    }
    /**
     * Can be called any number of times; a timer that was never created is skipped through the
     * null-safe calls.
     */
    fun cancelTimers(){
        try {
            errorTimer?.cancel()
            countDownTimer?.cancel()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Runs on the UI thread. It shows the tap animation, scan layout and timer, hides the loader,
     * then starts the card read and the countdown together.
     */
    private fun startScan() {
            activity?.runOnUiThread {

                requireView().findViewById<GifImageView>(R.id.tapCardGif).visibility=View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.scanLayout).visibility=View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.scanLoader).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.scanTimer).visibility=View.VISIBLE
                scanCardModel.readCard()
                countDownTimer?.start()
            }
    }

    /**
     * Sticky immersive mode: the status and navigation bars stay hidden and only reappear briefly
     * on a swipe.
     */
    fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * JSONObject("") throws before the empty-string check is reached, so an empty response goes to
     * the catch branch and is retried or reported like any parse failure.
     */
    override fun updateQwikcilverCardRead(response: String) {
        activity!!.runOnUiThread {
            try {
                Log.d("QwikcilverCardRead", "res: $response")
                val res= JSONObject(response)
                if(response!="" && res.getBoolean("status")){
                    // If "data" is missing, optJSONObject gives null. The next line then throws,
                    // and the catch branch handles it as a failed read.
                    val data=res.optJSONObject("data")
                    cardNumber=data.optString("cardNumber")
                    val tid=data.optString("tid")
                    if(cardNumber!="" && tid!=""){
                        val jObj=JSONObject()
                        jObj.put("order_id",sp.getString("order_id"))
                        jObj.put("tid",tid)
                        jObj.put("cardNumber",cardNumber)
                        jObj.put("mobile",sp.getString("user_phone"))
                        jObj.put("amount",scanCardAmount)
                        // The stored initiate data must be a valid JSON object string; otherwise
                        // JSONException sends control to the catch branch instead of the
                        // eligibility call.
                        jObj.put("ApiWebProperties", JSONObject(sp.getString("qwikcilver_initiate_data")))
                        scanCardModel.qwikcilverEligibility(jObj.toString())
                        // The scan timer keeps running while validation is pending and is
                        // cancelled on success or when an error is shown. A timeout during
                        // validation still shows the timeout error.
                        checkEligibility()
                    }else{
                        showError("Unable to read card data.Please try again later.")
                    }
                }else{
                    // keep retrying while more than 10 seconds remain
                    if(timeRemaining>10){
                        scanCardModel.readCard()
                    }else{
                        // The server message, when present, takes priority over the generic read
                        // error text.
                        val message=res.optString("message")
                        if(message!=""){
                            showError(message)
                        }else{
                            showError("Error Reading card. Please try again later.")
                        }
                    }
                }
            }catch (e:Exception){
                // Parse errors follow the same rule as failed reads: retry while more than 10
                // seconds remain, otherwise show the error.
                e.printStackTrace()
                if(timeRemaining>10){
                    scanCardModel.readCard()
                }else{
                    showError("Error Reading card. Please try again later.")
                }
            }
        }
    }

    /**
     * Transport-level read failure, handled with the same 10-second retry rule as a false status.
     */
    override fun handleQwikcilverCardReadError() {
        activity!! .runOnUiThread {
            if(timeRemaining>10){
                scanCardModel.readCard()
            }else{
                showError("Error Reading card. Please try again later.")
            }
        }
    }

    override fun updateQwikcilverInitiate(response: String) {
    }

    /**
     * This reply is judged by a "success" key, unlike the card-read reply, which uses "status". A
     * failed reply shows the server message or the generic validation error.
     */
    override fun updateQwikcilverEligibility(response: String) {
        activity!!.runOnUiThread {
            try {
                Log.d("QwikcilverEligibility", "res: $response")
                val res= JSONObject(response)
                if(response!="" && res.getBoolean("success")){
                    // Timers are stopped before leaving, so the running scan countdown cannot fire
                    // a timeout over the next screen.
                    cancelTimers()
                    (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                    (activity!! as MainActivity).hideError()
                }else{
                    val message=res.optString("message")
                    if(message!=""){
                        showError(message)
                    }else{
                        showError("Card validation failed. Please try again later.")
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
                showError("Card validation failed. Please try again later.")
            }
        }
    }

    override fun handleQwikcilverEligibilityError() {
        // Not wrapped in runOnUiThread here, because showError posts its work to the UI thread
        // itself.
        showError("Card validation failed. Please try again later.")
    }


    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Switches to the waiting state: it hides the toolbar, scan layout and timer, then shows the
     * loader with the card number.
     */
    private fun checkEligibility() {
        activity!!.runOnUiThread{
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.GONE
            requireView().findViewById<RelativeLayout>(R.id.scanLayout).visibility=View.GONE
            requireView().findViewById<RelativeLayout>(R.id.scanLoader).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.scanTimer).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.loader_text).setText("Validating and check balance on card number :" + cardNumber + " ")

        }
        }

    private fun showError(s: String) {

        activity!!.runOnUiThread(){
            // The scan timeout must not fire over this error and start a second reset.
            countDownTimer?.cancel()
            (activity!! as MainActivity).showError()
            requireView().findViewById<RelativeLayout>(R.id.scanLayout).visibility=View.GONE
            (activity!! as MainActivity).hideBackBtn()
            activity?.findViewById<TextView>(R.id.error_text1)?.text=s

            activity?.findViewById<TextView>(R.id.error_text2)?.visibility=View.INVISIBLE
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility=View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility=View.GONE
            // The error image is set through the resources with a null theme.
            activity?.findViewById<ImageView>(R.id.error_img)?.background= resources.getDrawable(R.drawable.empty_verification_failed, null)

            // after 5 seconds the flow restarts at the phone entry screen
            errorTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val strSec=String.format("%02d",millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text ="Resetting in 00: $strSec"
                }

                override fun onFinish() {
                    // Stops both timers before the reset, then returns to phone entry and hides
                    // the error panel.
                    cancelTimers()
                    (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                    (activity!! as MainActivity).hideError()
                }
            }.apply { start() }
        }
    }

    private fun verify(): Boolean {
        if (isCardVerified) {
            countDownTimer?.cancel()
            (activity!! as MainActivity).fragmentReplace(PickProductFragment())
        }
        return false
    }

    /**
     * Cancelling here matters because both timers' callbacks call requireView, which throws once
     * the view is destroyed.
     */
    override fun onDestroyView() {
        cancelTimers()
        super.onDestroyView()
    }

}
