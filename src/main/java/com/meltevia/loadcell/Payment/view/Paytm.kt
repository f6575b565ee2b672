/*
 * Runs one wallet payment by QR code: it works out the amount due from stored preferences, asks
 * the model for a QR image, shows it and polls the model for the payment status until a countdown
 * ends. initVariables builds the timers and the model and then calls paytmGetQr; a good QR reply
 * in updateQr stores the image and calls setupPaytm, which starts the polling countdown.
 * updateStatus, handleQrError and handleStatusError end the flow by going to product pick, to a
 * VIP choice screen or to an error overlay that returns to the payment list. The methods share
 * state through the preference keys "qr_image", "paytm_timeout" and "paytm_debit_success" and
 * through the status_timer flag. Every move to another screen calls cancelTimers first, so no
 * countdown keeps running against a replaced view.
 */
package com.meltevia.loadcell.Payment.view

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.CountDownTimer
import android.util.Base64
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
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon

import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

class Paytm : BaseFragment(), PaytmPresenter {

    /**
     * Stays 0 while the polling countdown runs and is set to 1 by its onFinish; updateStatus and
     * handleStatusError act on a failed status only once it is 1, so failed polls before the
     * countdown ends show nothing.
     */
    internal var status_timer = 0
    /**
     * Lets updateQr ask for a new QR once after a failed reply; the second failure goes to
     * handleQrError.
     */
    private var paytmQrRetry = 0
    /**
     * True only when the amount is at or below the threshold and the stored VIP flag is set; the
     * error handlers then show the VIP choice screen instead of the error overlay.
     */
    internal var isVipEnabled = false
    private var paytmAmount = 0.0
    internal lateinit var paytmModel: PaytmModel
    /**
     * Built and started in setupPaytm; its ticks and its finish send the status polls.
     */
    internal var paytm_status_timer: CountDownTimer? = null
    /**
     * Runs on the error overlay and, when it finishes, resets the order and returns to the payment
     * list.
     */
    internal var timedOutTimer: CountDownTimer? = null
    private var paytmSuccessTimer: CountDownTimer? = null
    internal var vipTimer: CountDownTimer? = null
    lateinit var sp: SharedPreferenceHelper
    internal lateinit var phone: String
    /**
     * Replaced by the stored "vipThreshold" in initVariables.
     */
    private var threshold = 200
    internal var timeoutTime: Long = 5000
    /**
     * Keeps at most one decimal and drops a trailing zero, e.g. 45.0 prints as "45" and 45.67 as
     * "45.7".
     */
    private val df = DecimalFormat("###.#")

    /**
     * Layout inflated by the base fragment for this screen.
     */
    override fun setLayoutId(): Int {
        return R.layout.paytm
    }

    /**
     * Sets up the toolbar and the back dialog, works out the amount, builds the timers and the
     * model, then requests the QR. The whole body is in one try, so a failure at any step is
     * logged and the steps after it are skipped.
     */
    @SuppressLint("SetTextI18n")
    override fun initVariables(view: View) {

        try {
            hideNavigation()

            // Shows the toolbar with its back button and hides the cart and logo while paying.
            requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            requireActivity().findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
            requireActivity().findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            requireActivity().findViewById<ImageView>(R.id.logo).visibility = View.GONE


            // Back asks for confirmation; "Cancel" only re-hides the navigation bar that the
            // dialog may have brought back.
            requireActivity().findViewById<Button>(R.id.back_btn).setOnClickListener {
                FancyAlertDialog.Builder(activity)
                        .setTitle("Cancel Payment?")
                        .setMessage("Are you sure you want to cancel this payment?")
                        .setNegativeBtnText("Cancel")
                        .setPositiveBtnBackground(Color.parseColor("#3C2562"))  //Don't pass R.color.colorvalue
                        .setPositiveBtnText("Yes")
                        .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))  //Don't pass R.color.colorvalue
                        .setAnimation(Animation.POP)
                        .isCancellable(false)
                        .setIcon(R.drawable.error, Icon.Visible)
                        .setBackgroundColor(Color.parseColor("#3C2562"))  //Don't pass R.color.colorvalue
                        .OnNegativeClicked { hideNavigation() }
                        .OnPositiveClicked {
                            try {
                                // On "Yes" the timers stop before the order id is renewed and the
                                // screen is replaced, so no poll or countdown fires after leaving.
                                EventLogger.addEvent(this.requireContext(), Event.PAYTM_BACK_PRESSED, hashMapOf())
                                cancelTimers()
                                hideNavigation()
                                paytmModel.updateOrderId()
                                (requireActivity() as MainActivity).fragmentReplace(PaymentList())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        .build()
            }

            // All keys read and written by this fragment live in this one preference file.
            sp = SharedPreferenceHelper("Load_cell_data", context)
            EventLogger.addEvent(this.requireContext(), Event.PAYTM_PAGE_LOADED, hashMapOf())
            requireView().findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.VISIBLE
            // Reset at each load so a success flag left over from an earlier payment cannot block
            // paytmPaymentSuccess in updateStatus.
            sp.addBoolean("paytm_debit_success", false)

            // A stored pending amount is added to the current price, e.g. pending "15.5" and price
            // "30.0" give 45.5 and the heading "Pay ₹45.5 using paytm".
            if (!sp.getString("user_pending_amt").equals("0.0")) {
                val prevPendAmt = sp.getString("user_pending_amt")?.toDouble()
                val calAmt = sp.getString("calculated_price")?.toDouble()
                paytmAmount = prevPendAmt!! + calAmt!!
                requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = "Pay " +
                        "₹" + df.format(paytmAmount) + " using paytm"
            } else {
                // With no pending amount, only the current price is charged.
                paytmAmount = sp.getString("calculated_price")?.toDouble()!!
                requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = "Pay " +
                        "₹" + df.format(paytmAmount) + " using paytm"
            }

            // Clearing the stored image makes paytmGetQr request a new QR on every load instead of
            // showing the one from an earlier visit.
            sp.addString("qr_image", "")

            phone = sp.getString("user_phone")
            threshold = sp.getInt("vipThreshold")
            val vipEnabled = sp.getBoolean("isVipEnabled")
            // E.g. with threshold 200 and the flag set, an amount of 150 enables VIP and 250 does
            // not.
            isVipEnabled = paytmAmount <= threshold && vipEnabled
            // The duration is taken from timeoutTime when this object is built.
            timedOutTimer = object : CountDownTimer(timeoutTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        // Whole seconds left, padded to two digits, e.g. 4000 ms gives "04" and
                        // the text "00:04 sec left".
                        val curSec = "%02d".format(millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer).apply {
                            this?.text = "00:" + "$curSec sec left"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // The wait on the error screen has ended: the order is reset and the user goes
                // back to choose a payment method.
                override fun onFinish() {
                    try {
                        cancelTimers()
                        EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_TIMEOUT, hashMapOf())
                        paytmModel.updateOrderId()
                        (requireActivity() as MainActivity).fragmentReplace(PaymentList())
                        (requireActivity() as MainActivity).hideError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Gives the user 15 seconds on the VIP screen; with no choice made, onFinish sends
            // them to the phone OTP screen.
            vipTimer = object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val curSec = "%02d".format(millisUntilFinished / 1000)
                        requireView().findViewById<TextView>(R.id.vip_timer).apply {
                            this?.text = "00:" + "$curSec sec left"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFinish() {
                    try {
                        cancelTimers()
                        EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_TIMEOUT, hashMapOf())
                        (requireActivity() as MainActivity).fragmentReplace(OtpPhoneFragment())
                        (requireActivity() as MainActivity).hideError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // When it finishes it stops polling and moves on to product pick only if a success was
            // already recorded.
            paytmSuccessTimer = object : CountDownTimer(5000, 1000) {
                override fun onFinish() {
                    paytm_status_timer!!.cancel()
                    val paytmDebitSuccess = sp.getBoolean("paytm_debit_success")
                    if (paytmDebitSuccess) {
                        cancelTimers()
                        (requireActivity() as MainActivity).fragmentReplace(PickProductFragment())
                        (requireActivity() as MainActivity).hideError()
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    val curSec = "%02d".format(millisUntilFinished / 1000)
                    requireView().findViewById<TextView>(R.id.timed_out_timer).text = "00:" + "$curSec sec left"
                }
            }

            // The model must be assigned before paytmGetQr, which uses it to send the request; the
            // model answers through the PaytmPresenter callbacks below.
            paytmModel = PaytmModel(view.context, this)
            paytmGetQr()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Each timer is cancelled through a null-safe call, so timers that were never built or started
     * are skipped.
     */
    internal fun cancelTimers() {
        try {
            paytm_status_timer?.cancel()
            timedOutTimer?.cancel()
            paytmSuccessTimer?.cancel()
            vipTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Requests a QR when none is stored and otherwise shows the stored one. Because initVariables
     * clears "qr_image" and only updateQr sets it, both the first call and the retry from updateQr
     * send a request.
     */
    private fun paytmGetQr() {
        try {
            if (sp.getString("qr_image").equals("")) {
                val inputArray = JSONArray()

                val obj = JSONObject()
                obj.put("mobile", phone)

                val orderId = JSONObject()
                orderId.put("orderId", sp.getString("order_id"))

                val orderAmt = JSONObject()
                orderAmt.put("order_amount", paytmAmount)
                // "pre_auth" carries only the current price, e.g. pending 15.5 and price 30.0 give
                // order_amount 45.5 and pre_auth "30.0".
                orderAmt.put("pre_auth", sp.getString("calculated_price"))

                val orderImei = JSONObject()
                orderImei.put("imei", sp.getString("imei"))

                // Each value goes in its own single-key object, in the order orderId, mobile,
                // amounts, imei.
                inputArray.put(orderId)
                inputArray.put(obj)
                inputArray.put(orderAmt)
                inputArray.put(orderImei)

                //add params in this Array
                paytmModel.paytmQr(inputArray)
            } else {
                requireView().findViewById<TextView>(R.id.paytm_timer_text).visibility = View.VISIBLE
                // Turns the stored Base64 text back into image bytes and then into a bitmap for
                // the QR view.
                val byteArray = Base64.decode(sp.getString("qr_image"), Base64.DEFAULT)
                val bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(bmp)
                setupPaytm()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the QR and hides the loader, builds the status request once, then starts the countdown
     * that polls with it. This needs phone, sp and paytmModel from initVariables.
     */
    @SuppressLint("SetTextI18n")
    fun setupPaytm() {
        try {
            requireView().findViewById<ImageView>(R.id.qr_image).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.VISIBLE
            requireView().findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.GONE
            //generate status
            val inputArray = JSONArray()

            val obj = JSONObject()
            obj.put("mobile", phone)

            val orderId = JSONObject()
            orderId.put("orderId", sp.getString("order_id"))

            val orderAmt = JSONObject()
            // Sent as text, e.g. 45.5 becomes "45.5".
            orderAmt.put("amount", paytmAmount.toString())
            inputArray.put(orderId)
            inputArray.put(obj)
            inputArray.put(orderAmt)

            // stored timeout is in minutes; fall back to two minutes when out of range
            var timeout: Long = sp.getLong("paytm_timeout")

            // E.g. a stored 3 gives 180000 ms; 0 (also stored when the reply had no timeout) or 12
            // gives 120000 ms.
            timeout = if (1 > timeout || 10 < timeout) 120000
            else timeout * 60000

            paytm_status_timer = object : CountDownTimer(timeout, 1000) {
                // status_timer is set before the last poll, so a failed reply to this poll reaches
                // handleStatusError as a timeout.
                override fun onFinish() {
                    status_timer = 1
                    if (requireView().findViewById<TextView>(R.id.paytm_timer_text) != null) {
                        requireView().findViewById<TextView>(R.id.paytm_timer_text).text = "Checking Payment Status"
                        paytmModel.paymentStatus(inputArray)
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    if (requireView().findViewById<TextView>(R.id.paytm_timer_text) != null) {
                        // The view lookup is repeated on each tick, and polling depends on the
                        // label being found.
                        requireView().findViewById<TextView>(R.id.paytm_timer_text).text = (millisUntilFinished / 1000).toString() + " sec left"
                        // Polls whenever the whole seconds left is a non-zero multiple of ten,
                        // e.g. at 110, 100 … 10 s left; the poll at zero comes from onFinish.
                        if (millisUntilFinished / 1000 > 0 && millisUntilFinished / 1000 % 10 == 0.toLong()) {
                            paytmModel.paymentStatus(inputArray)
                        }
                    }
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the timers with the view so their callbacks do not call requireView after the view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimers()
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; a swipe shows them only for a
     * short time.
     */
    internal fun hideNavigation() {
        try {
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * No base presenter is used; the model talks back to this fragment through the PaytmPresenter
     * methods.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * The fragment shows its own loading dots, so these base hooks do nothing.
     */
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * Unused here; errors go through handleQrError and handleStatusError.
     */
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * Parses the model's QR reply. Success work runs on the main thread because it touches views;
     * failure retries once or shows the QR error.
     */
    override fun updateQr(res: String?) {
        try {
            val response = JSONObject(res)
            if (response.getBoolean("status")) {
                requireActivity().runOnUiThread(Runnable {
                    EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_QR_GENERATED, hashMapOf())
                    requireView().findViewById<TextView>(R.id.paytm_timer_text).visibility = View.VISIBLE
                    val base64String = response.getString("img").trim()
                    // optInt gives 0 for a missing key, so the stored value falls back to 0 and
                    // setupPaytm then uses two minutes.
                    var timeOut = 2
                    try {
                        timeOut = response.optInt("timeout")
                    } catch (e: Exception) {

                    }

                    // The timeout is stored before setupPaytm so that setupPaytm reads this
                    // reply's value.
                    sp.addLong("paytm_timeout", timeOut.toLong())
                    sp.addString("qr_image", base64String)
                    val byteArray = Base64.decode(base64String, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(bmp)
                    setupPaytm()
                })
            } else {
                //call again
                if (paytmQrRetry < 1) {
                    // The first failure sends the request again (paytmQrRetry 0 → 1); a second
                    // failure goes to handleQrError.
                    paytmGetQr()
                    paytmQrRetry++
                } else {
                    val msg = response.getString("msg")
                    handleQrError(msg)
                }
            }
        } catch (e: Exception) {
            // Bad JSON or a missing "status" or "msg" key ends up here and shows the QR error.
            e.printStackTrace()
            handleQrError("Network error,try after some time")
        }

    }

    /**
     * Handles each poll reply. A true status stops polling, and the stored flag makes sure only
     * the first success navigates when several polls return true.
     */
    override fun updateStatus(res: String?) {
        try {
            val response = JSONObject(res)

            if (response.getBoolean("status")) {
                paytm_status_timer!!.cancel()

                val paytmDebitSuccess = sp.getBoolean("paytm_debit_success")
                if (!paytmDebitSuccess) {
                    sp.addBoolean("paytm_debit_success", true)
                    paytmPaymentSuccess()
                }
            } else if (status_timer == 1) {
                // A failed status is reported only after the countdown has ended; earlier failures
                // wait for the next poll.
                handleStatusError("Payment timed out! If debited it will be refunded back.")

            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Unreadable replies also go to handleStatusError, which does nothing unless the
            // countdown has already ended.
            handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
        }

    }

    /**
     * Tells the model that this order timed out, using one object that holds the amount, the order
     * id and the "timeout" status.
     */
    internal fun sendTimeoutStatus() {
        val inputArray = JSONArray()
        //add params here
        val obj = JSONObject()
        obj.put("amount", paytmAmount.toString())
        obj.put("orderId", sp.getString("order_id"))
        obj.put("status", "timeout")
        inputArray.put(obj)
        paytmModel.sendPaytmTimeoutStatus(inputArray)
    }

    /**
     * Records the debit, hides the payment views and toolbar, stops the timers and opens product
     * pick on the main thread.
     */
    private fun paytmPaymentSuccess() {
        requireActivity().runOnUiThread(Runnable {
            EventLogger.addEvent(this.requireContext(), Event.PAYTM_DEBIT_SUCCESS, hashMapOf())
            requireView().findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.GONE
            requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            cancelTimers()
            (requireActivity() as MainActivity).fragmentReplace(PickProductFragment())
            (requireActivity() as MainActivity).hideError()
        })
    }

    /**
     * Ends a failed QR request: VIP users get a 15 second choice screen, and others get the error
     * overlay with a countdown back to the payment list.
     */
    override fun handleQrError(s: String) {
        requireActivity().runOnUiThread(Runnable {
            try {
                hideNavigation()
                cancelTimers()

                if (isVipEnabled) {
                    requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.paytm_timedout_layout).visibility = View.VISIBLE
                    requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    // The VIP countdown runs while the user decides; either button cancels it
                    // before moving on.
                    vipTimer?.start()
                    requireView().findViewById<Button>(R.id.cancel_vip).setOnClickListener {
                        cancelTimers()
                        EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_VIP_CANCEL_PRESSED, hashMapOf())
                        (requireActivity() as MainActivity).fragmentReplace(OtpPhoneFragment())
                        (requireActivity() as MainActivity).hideError()
                    }
                    requireView().findViewById<Button>(R.id.vip_proceed).setOnClickListener {
                        cancelTimers()
                        EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_VIP_PROCEED_PRESSED, hashMapOf())
                        // Stores a proceed flag under a key made from the stored session id plus
                        // "_vip_proceed", so it belongs to this session only.
                        this.sp.addBoolean(this.sp.getString("session_id") + "_vip_proceed", true)
                        (requireActivity() as MainActivity).fragmentReplace(PickProductFragment())
                        (requireActivity() as MainActivity).hideError()
                    }

                } else {
                    (requireActivity() as MainActivity).showError()

                    timeoutTime = 5000
                    // Starts the countdown shown in error_timer; the try-again button is hidden,
                    // so waiting is the only way back.
                    timedOutTimer!!.start()
                    activity?.findViewById<TextView>(R.id.error_text1)?.text = "Unable to generate Paytm QR. Please try again later."
                    activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                    activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                    activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
                    activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Acts only once the polling countdown has ended: it stops the timers, reports the timeout to
     * the model, then shows the VIP choice screen or the error overlay with the message passed in.
     */
    override fun handleStatusError(s: String) {

        requireActivity().runOnUiThread(Runnable {
            try {
                if (status_timer == 1) {
                    cancelTimers()
                    // The timeout is reported before any screen change, on both the VIP and the
                    // non-VIP path.
                    sendTimeoutStatus()
                    if (isVipEnabled) {
                        requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.paytm_timedout_layout).visibility = View.VISIBLE
                        requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                        vipTimer?.start()
                        requireView().findViewById<Button>(R.id.cancel_vip).setOnClickListener {
                            cancelTimers()
                            EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_VIP_CANCEL_PRESSED, hashMapOf())
                            (requireActivity() as MainActivity).fragmentReplace(OtpPhoneFragment())
                            (requireActivity() as MainActivity).hideError()
                        }
                        requireView().findViewById<Button>(R.id.vip_proceed).setOnClickListener {
                            cancelTimers()
                            EventLogger.addEvent(this@Paytm.requireContext(), Event.PAYTM_VIP_PROCEED_PRESSED, hashMapOf())
                            this.sp.addBoolean(this.sp.getString("session_id") + "_vip_proceed", true)
                            (requireActivity() as MainActivity).fragmentReplace(PickProductFragment())
                            (requireActivity() as MainActivity).hideError()
                        }

                    } else {
                        (requireActivity() as MainActivity).showError()
                        timedOutTimer!!.start()
                        activity?.findViewById<TextView>(R.id.error_text1)?.text = s
                        activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                        activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                        activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
                        activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Even when building the error screen fails, the countdown back to the payment
                // list still starts.
                timedOutTimer!!.start()
            }


        })

    }

    override fun getUpiQRResponse(res: String?) {
        //not used for paytm
    }

    override fun getUpiStatus(res: String?) {
        //not used for paytm
    }

    override fun handlUpiQRError(s: String) {
        //not used for paytm
    }

    override fun handleUpiStatusError(s: String) {
        //not used for paytm
    }

    override fun getUpiRefundResponse(res: String?) {
        //not used for paytm
    }

    override fun handleUpiRefundError(res: String?) {
        //not used for paytm
    }

    override fun getWalletOtpResponse(res: String?) {
        //not used for paytm
    }

    override fun getValidateOtpResponse(res: String?) {
        //not used for paytm
    }

    override fun getConsultResponse(res: String?) {
        //not used for paytm
    }

    override fun handleWalletOtpError(s: String?) {
        //not used for paytm
    }

    override fun handleWalletValidateError(s: String?) {
        //not used for paytm
    }

    override fun handleWalletConsultError(s: String?) {
        //not used for paytm
    }
}
