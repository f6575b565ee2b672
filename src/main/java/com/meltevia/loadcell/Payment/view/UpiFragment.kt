/*
 * Shows a UPI QR code for the amount due, polls the server until the payment settles, and then
 * moves the kiosk flow to the next screen. initVariables reads the amount and the chosen UPI app
 * from shared preferences and prepares the countdown timers. It then creates PaytmModel and calls
 * getPhonepeQR, which requests a code; the model answers through getUpiQRResponse. setupUPI shows
 * the code and starts upi_status_timer, and every status reply lands in getUpiStatus. The
 * preference keys "payment_selected", "upi_qr_image" and "upi_debit_success", the status_timer
 * flag and cancelTimers tie these stages together, and every exit path stops all timers first.
 */
package com.meltevia.loadcell.Payment.view

import android.app.AlertDialog
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.eyalbira.loadingdots.LoadingDots
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.QRGenerator
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import java.text.DecimalFormat
import org.json.JSONObject

/**
 * Acts as the PaytmPresenter callback target for its own PaytmModel, so network results for QR and
 * status arrive in the overrides below.
 */
class UpiFragment : BaseFragment(),PaytmPresenter {

    /**
     * Total to charge: pending amount plus calculated price, set once in initVariables and sent in
     * the QR and timeout requests.
     */
    internal var upiAmount: Double = 0.0
    internal var isVipEnabled = false
    /**
     * Counts QR request retries; getUpiQRResponse allows exactly one retry before showing the
     * server message.
     */
    internal var upiQrRetry = 0
    /**
     * Becomes 1 once polling has stopped through error or expiry. handleUpiStatusError acts only
     * then, and getUpiStatus then reports every non-success status as unconfirmed.
     */
    internal var status_timer: Int = 0
    private var alertCreate: AlertDialog? = null
    override fun setLayoutId(): Int {
        return R.layout.fragment_upi
    }
    /**
     * Formats with at most one decimal and no trailing zero, e.g. 50.0 becomes "50" and 12.34
     * becomes "12.3".
     */
    internal var df: DecimalFormat = DecimalFormat("###.#")
    lateinit var sp: SharedPreferenceHelper
    internal lateinit var phone: String
    internal lateinit var paytmModel: PaytmModel
    internal var upi_status_timer: CountDownTimer? = null
    internal var timedOutTimer: CountDownTimer? = null
    internal var upiSuccessTimer: CountDownTimer? = null
    internal var vipTimer:CountDownTimer? = null

    /**
     * Default VIP ceiling, overwritten from "vipThreshold" in initVariables before it is compared
     * with upiAmount.
     */
    private var threshold = 200


    override fun initVariables(view: View) {
        try {
            hideNavigation()
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
            activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            // All payment state in this screen is read from and written to this named preference
            // store.
            sp = SharedPreferenceHelper("Load_cell_data", context)
            activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(CancelPaymentListener(this))
            // The page-load event is chosen by the selected app; any value other than the four
            // matched names is logged as PhonePe.
            if(sp.getString("payment_selected").equals("googlepay")){
                EventLogger.addEvent(context!!, Event.GOOGLE_PAY_PAGE_LOADED,HashMap<String,String>())
            }else if(sp.getString("payment_selected").equals("bhim")){
                EventLogger.addEvent(context!!, Event.BHIM_PAGE_LOADED,HashMap<String,String>())
            }else if(sp.getString("payment_selected").equals("whatsapp")){
                EventLogger.addEvent(context!!, Event.WHATAPP_PAY_PAGE_LOADED,HashMap<String,String>())
            }else if(sp.getString("payment_selected").equals("truecaller")){
                EventLogger.addEvent(context!!, Event.TRUECALLER_PAGE_LOADED,HashMap<String,String>())
            }else{
                EventLogger.addEvent(context!!, Event.PHONEPE_PAGE_LOADED,HashMap<String,String>())
            }
            // Loader stays visible until setupUPI reveals the QR code.
            this.view!!.findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.VISIBLE
            // Reset so this visit starts undebited: the guard in getUpiStatus then navigates only
            // once, and upiSuccessTimer forwards only after a fresh debit.
            sp.addBoolean("upi_debit_success",false)
            // The pending amount is compared as the text "0.0"; e.g. pending "20.0" plus price
            // "30.0" gives 50.0, shown as "Pay ₹50 using UPI".
            if (!sp.getString("user_pending_amt").equals("0.0")) {
                upiAmount = sp.getString("user_pending_amt").toDouble() + sp.getString(
                    "calculated_price"
                ).toDouble()
                activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Pay ₹" + df.format(upiAmount) + " using UPI"
            } else {
                upiAmount = sp.getString("calculated_price").toDouble()
                activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Pay ₹" + df.format(upiAmount) + " using UPI"
            }
            // Clearing the cached code makes the first getPhonepeQR call request a new QR instead
            // of reusing one from an earlier visit.
            sp.addString("upi_qr_image","")
            phone = sp.getString("user_phone")
            threshold = sp.getInt("vipThreshold")
            val vipEnabled = sp.getBoolean("isVipEnabled")
            // True only when the amount is within the ceiling and the stored flag is set, e.g. 150
            // ≤ 200 with the flag true.
            isVipEnabled = upiAmount <= threshold && vipEnabled
            // Five-second countdown on the activity's error overlay, started by
            // handleUpiStatusError after polling gives up.
            timedOutTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        // Whole seconds are truncated, e.g. 4300 ms left becomes 4 and shows
                        // "00:04 sec left".
                        val seconds = millisUntilFinished / 1000
                        val sec = String.format("%02d", seconds)
                        activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$sec sec left"
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onFinish() {
                    try {
                        cancelTimers()
                        if(sp.getString("payment_selected").equals("googlepay")){
                            EventLogger.addEvent(context!!, Event.GOOGLE_PAY_TIMEOUT,HashMap<String,String>())
                        }else if(sp.getString("payment_selected").equals("bhim")){
                            EventLogger.addEvent(context!!, Event.BHIM_TIMEOUT,HashMap<String,String>())
                        }else if(sp.getString("payment_selected").equals("whatsapp")){
                            EventLogger.addEvent(context!!, Event.WHATAPP_PAY_TIMEOUT,HashMap<String,String>())
                        }else if(sp.getString("payment_selected").equals("truecaller")){
                            EventLogger.addEvent(context!!, Event.TRUECALLER_TIMEOUT,HashMap<String,String>())
                        }else{
                            EventLogger.addEvent(context!!, Event.PHONEPE_TIMEOUT,HashMap<String,String>())
                        }

                        // The model is asked to update the order id before returning to the
                        // payment list, so a new attempt does not reuse this order.
                        paytmModel.updateOrderId()
                        (activity!! as MainActivity).fragmentReplace(PaymentList())
                        (activity!! as MainActivity).hideError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Fifteen-second countdown whose expiry logs the app's timeout event and sends the
            // user to OtpPhoneFragment instead of the payment list.
            vipTimer = object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val seconds = millisUntilFinished / 1000
                        val sec = String.format("%02d", seconds)
                        this@UpiFragment.view!!.findViewById<TextView>(R.id.vip_timer)?.text = "00:$sec sec left"
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onFinish() {
                    try {
                        cancelTimers()
                        if(sp.getString("payment_selected").equals("googlepay")){
                            EventLogger.addEvent(context!!, Event.GOOGLE_PAY_TIMEOUT,HashMap<String,String>())
                        }else if(sp.getString("payment_selected").equals("bhim")){
                            EventLogger.addEvent(context!!, Event.BHIM_TIMEOUT,HashMap<String,String>())
                        }else if(sp.getString("payment_selected").equals("whatsapp")){
                            EventLogger.addEvent(context!!, Event.WHATAPP_PAY_TIMEOUT,HashMap<String,String>())
                        }else if(sp.getString("payment_selected").equals("truecaller")){
                            EventLogger.addEvent(context!!, Event.TRUECALLER_TIMEOUT,HashMap<String,String>())
                        }else{
                            EventLogger.addEvent(context!!, Event.PHONEPE_TIMEOUT,HashMap<String,String>())
                        }
                        (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                        (activity!! as MainActivity).hideError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The logo follows the same app choice as the events, with PhonePe as the fallback.
            if(sp.getString("payment_selected").equals("googlepay")){
                this.view!!.findViewById<ImageView>(R.id.upi_logo).setImageDrawable(resources.getDrawable(R.drawable.ic_google_pay_or_tez, null))
            }else if(sp.getString("payment_selected").equals("bhim")){
                this.view!!.findViewById<ImageView>(R.id.upi_logo).setImageDrawable(resources.getDrawable(R.drawable.icon_bhim, null))
            }else if(sp.getString("payment_selected").equals("whatsapp")){
                this.view!!.findViewById<ImageView>(R.id.upi_logo).setImageDrawable(resources.getDrawable(R.drawable.ic_whatsapp, null))
            }else if(sp.getString("payment_selected").equals("truecaller")){
                this.view!!.findViewById<ImageView>(R.id.upi_logo).setImageDrawable(resources.getDrawable(R.drawable.ic_truecaller_logo, null))
            }else{
                this.view!!.findViewById<ImageView>(R.id.upi_logo).setImageDrawable(resources.getDrawable(R.drawable.icon_phonepe, null))
            }
            // Five-second countdown that, on expiry, forwards to product selection only if
            // "upi_debit_success" is stored as true; otherwise it just stops all timers.
            upiSuccessTimer = object : CountDownTimer(5000, 1000){
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = millisUntilFinished / 1000
                    val sec = String.format("%02d", seconds)
                    this@UpiFragment.view!!.findViewById<TextView>(R.id.timed_out_timer).text = "00:$sec sec left"
                }
                override fun onFinish() {
                    cancelTimers()
                    val debit_success = sp.getBoolean("upi_debit_success")
                    if(debit_success){
                        (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                        (activity!! as MainActivity).hideError()
                    }
                }
            }
            // Built after the timers and before getPhonepeQR, because that call and every later
            // status poll use paytmModel; reaching it uninitialised would throw.
            paytmModel = PaytmModel(view.context, this)
            getPhonepeQR()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops all four timers; each is null-safe, so it can run before every timer has been created
     * and can be called repeatedly.
     */
    fun cancelTimers() {
        try {
            upi_status_timer?.cancel()
            timedOutTimer?.cancel()
            upiSuccessTimer?.cancel()
            vipTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stopping timers here keeps their ticks from reaching views after the layout is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimers()
    }

    /**
     * Requests a new QR when none is cached; otherwise it renders the cached text and goes
     * straight to setupUPI.
     */
    private fun getPhonepeQR() {
        try {
            if(sp.getString("upi_qr_image").equals("")){
                var reqObj = JSONObject()
                reqObj.put("order_id", sp.getString("order_id"))
                reqObj.put("imei",sp.getString("imei"))
                // The amount is sent as a number, while pre_auth carries the calculated price as
                // it is stored, without the pending amount.
                reqObj.put("amount",upiAmount)
                reqObj.put("pre_auth",sp.getString("calculated_price"))
                paytmModel.upiQR(reqObj)
            }else{
                this.view!!.findViewById<TextView>(R.id.paytm_timer_text).visibility = View.VISIBLE
                // The cached text is trimmed before encoding, so whitespace around it does not
                // change the rendered code.
                var png = sp.getString("upi_qr_image").trim()
                val bitmap = QRGenerator.encodeAsBitmap(png)
                this.view!!.findViewById<ImageView>(R.id.qr_image).setImageBitmap(bitmap)
                setupUPI()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Logs the QR event for the chosen app, shows the code and starts the status polling that
     * drives the rest of the screen.
     */
    fun setupUPI() {
        try {
                if(sp.getString("payment_selected").equals("googlepay")){
                    EventLogger.addEvent(context!!, Event.GOOGLE_PAY_QR_GENERATED,HashMap<String,String>())
                }else if(sp.getString("payment_selected").equals("bhim")){
                    EventLogger.addEvent(context!!, Event.BHIM_QR_GENERATED,HashMap<String,String>())
                }else if(sp.getString("payment_selected").equals("whatsapp")){
                    EventLogger.addEvent(context!!, Event.WHATAPP_PAY_QR_GENERATED,HashMap<String,String>())
                }else if(sp.getString("payment_selected").equals("truecaller")){
                    EventLogger.addEvent(context!!, Event.TRUECALLER_QR_GENERATED,HashMap<String,String>())
                }else{
                    EventLogger.addEvent(context!!, Event.PHONEPE_QR_GENERATED,HashMap<String,String>())
                }
                this.view!!.findViewById<ImageView>(R.id.qr_image).visibility = View.VISIBLE
                this.view!!.findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.VISIBLE
                this.view!!.findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.GONE
                var upi_status_obj = JSONObject()
                upi_status_obj.put("order_id", sp.getString("order_id"))
                // qr_timeout is stored in minutes; values outside 1..10 fall back to two minutes
                var upi_timer_min: Long = sp.getLong("qr_timeout")
                // E.g. a stored 5 becomes 300000 ms, while 0 or 15 becomes 120000 ms.
                upi_timer_min = if (upi_timer_min > 0 && upi_timer_min < 11)
                    upi_timer_min * 60 * 1000
                else
                    2 * 60 * 1000
                // Sends one status request per one-second tick, so a two-minute window makes about
                // 120 polls, each answered in getUpiStatus.
                upi_status_timer = object : CountDownTimer(upi_timer_min, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        try {
                            paytmModel.upiStatus(upi_status_obj)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            cancelTimers()
                            // Marks polling as ended before the error handler runs, because
                            // handleUpiStatusError ignores calls while status_timer is 0.
                            status_timer = 1
                            activity!!.runOnUiThread {
                                handleUpiStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
                            }
                        }
                    }
                    override fun onFinish() {
                        try {
                            cancelTimers()
                            status_timer = 1
                            activity!!.runOnUiThread {
                                handleUpiStatusError("Payment could not be confirmed. If debited it will be refunded back.")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses the QR reply. On success it caches the code and its timeout, then renders it; on
     * failure it retries once and then shows the server's message.
     */
    override fun getUpiQRResponse(res: String?) {
        try {
            val response = JSONObject(res)
            if (response.getBoolean("success")) {
                activity!!.runOnUiThread {
                    this.view!!.findViewById<TextView>(R.id.paytm_timer_text).visibility = View.VISIBLE
                    var png = response.getString("qr").trim()
                    // optInt returns 0 when "timeout" is missing, which replaces this 2; setupUPI
                    // then treats 0 as out of range and polls for two minutes.
                    var qr_time_out = 2
                    try {
                        qr_time_out = response.optInt("timeout")
                    }catch (e: Exception){

                    }
                    // Both values are stored so that setupUPI and any later getPhonepeQR call can
                    // read them from preferences.
                    sp.addLong("qr_timeout",qr_time_out.toLong())
                    sp.addString("upi_qr_image",png)
                    val bitmap = QRGenerator.encodeAsBitmap(png)
                    this.view!!.findViewById<ImageView>(R.id.qr_image).setImageBitmap(bitmap)
                    setupUPI()
                }
            } else {
                // A failed reply stores no code, so getPhonepeQR sends a fresh request. The second
                // failure reaches the else branch and shows "msg".
                if(upiQrRetry < 1){
                    getPhonepeQR()
                    upiQrRetry += 1
                } else {
                    val msg = response.getString("msg")
                    handlUpiQRError(msg)
                }
            }
        } catch (e: Exception) {
            // Invalid JSON or a missing "success" or "qr" key ends here with a generic message.
            e.printStackTrace()
            handlUpiQRError("We are facing some technical issues \n\n Please try again later")
        }
    }

    /**
     * Handles each poll reply: success moves on to product selection, known failures show an
     * error, and any other status leaves polling running.
     */
    override fun getUpiStatus(res: String?) {
        try {
            val response = JSONObject(res)
            // Success is checked before the status_timer flag, so a late success still completes
            // the purchase after polling has stopped.
            if (response.getString("status") == "success") {
                // Timers are cancelled off the UI thread right away so no further polls are sent
                // while navigation is posted.
                cancelTimers()
                activity!!.runOnUiThread {
                    if(sp.getString("payment_selected").equals("googlepay")){
                        EventLogger.addEvent(context!!, Event.GOOGLE_PAY_DEBIT_SUCCESS,HashMap<String,String>())
                    }else if(sp.getString("payment_selected").equals("bhim")){
                        EventLogger.addEvent(context!!, Event.BHIM_DEBIT_SUCCESS,HashMap<String,String>())
                    }else if(sp.getString("payment_selected").equals("whatsapp")){
                        EventLogger.addEvent(context!!, Event.WHATSAPP_DEBIT_SUCCESS,HashMap<String,String>())
                    }else if(sp.getString("payment_selected").equals("truecaller")){
                        EventLogger.addEvent(context!!, Event.TRUECALLER_DEBIT_SUCCESS,HashMap<String,String>())
                    }else{
                        EventLogger.addEvent(context!!, Event.PHONEPE_DEBIT_SUCCESS,HashMap<String,String>())
                    }
                    // Polls already in flight can return several successes; this flag lets only
                    // the first one log the transition and replace the fragment.
                    if(!sp.getBoolean("upi_debit_success")){
                        sp.addBoolean("upi_debit_success",true)
                        this.view!!.findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.GONE
                        this.view!!.findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.GONE
                        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                        (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                        (activity!! as MainActivity).hideError()
                    }
                }
            } else if (status_timer == 1) {
                handleStatusError("Payment could not be confirmed. If debited it will be refunded back.")
            } else if (response.getString("status") == "failed") {
                handleStatusError("Payment could not be processed")
            } else if (response.getString("status") == "user_declined") {
                handleStatusError("Payment has been declined by you")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
        }
    }

    /**
     * Builds a timeout report with the amount as text and the current order id, and sends it
     * through the model.
     */
    fun timeoutStatusCall() {
        var reqObj = JSONObject()
        reqObj.put("amount",upiAmount.toString())
        reqObj.put("orderId",sp.getString("order_id"))
        reqObj.put("status","timeout")
        paytmModel.sendUpiPaymentStatusTimeout(reqObj)
    }

    /**
     * Error display is posted to the UI thread because QR replies may arrive on another thread.
     */
    override fun handlUpiQRError(s: String) {
        activity!!.runOnUiThread (UpiQrErrorRunnable(this,s))
    }

    /**
     * Acts only after polling has ended. It switches to the activity's error overlay, hides the
     * retry button and starts the five-second timedOutTimer that returns to the payment list.
     */
    override fun handleUpiStatusError(s: String) {
        try{
            activity!!.runOnUiThread {
                if(status_timer == 1){
                    cancelTimers()
                    (activity!! as MainActivity).showError()
                    // The non-null assertion relies on initVariables having built timedOutTimer
                    // before any polling could fail.
                    timedOutTimer!!.start()
                    activity?.findViewById<TextView>(R.id.error_text1)?.text = "" + s
                    activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                    activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                    activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
                    activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Refund callbacks from the presenter interface are accepted and ignored on this screen.
     */
    override fun getUpiRefundResponse(res: String?) {
    }

    override fun handleUpiRefundError(res: String?) {
    }


    /**
     * These wallet OTP callbacks throw NotImplementedError if the model ever invokes them.
     */
    override fun getWalletOtpResponse(res: String?) {
        TODO("not implemented")
    }

    override fun getValidateOtpResponse(res: String?) {
        TODO("not implemented")
    }

    override fun getConsultResponse(res: String?) {
        TODO("not implemented")
    }

    override fun handleWalletOtpError(s: String?) {
        TODO("not implemented")
    }

    override fun handleWalletValidateError(s: String?) {
        TODO("not implemented")
    }

    override fun handleWalletConsultError(s: String?) {
        TODO("not implemented")
    }

    /**
     * No separate view presenter is supplied; this fragment is the presenter passed to PaytmModel.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * QR and status updates come through getUpiQRResponse and getUpiStatus, so these generic hooks
     * do nothing.
     */
    override fun updateQr(res: String?) {
    }

    override fun updateStatus(res: String?) {
    }

    override fun handleQrError(s: String) {
    }

    /**
     * Posted to the UI thread because status replies and polling errors may arrive off it.
     */
    override fun handleStatusError(s: String) {
        try{
            activity!!.runOnUiThread (StatusErrorRunnable(this,s))
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Progress is shown with the paytm_loader dots instead, so these hooks and the dialog hook are
     * no-ops.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Puts the window in sticky immersive mode, hiding the status and navigation bars. The layout
     * flags keep content at full-screen size when the bars briefly reappear.
     */
    fun hideNavigation() {
        try {
            activity?.let { hostActivity ->
                hostActivity.let { host ->
                    host.window?.let { window ->
                        window.decorView?.let { decorView ->
                            decorView.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
