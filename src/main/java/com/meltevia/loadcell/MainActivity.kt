/*
 * Hosts the app's fragments in a full-screen window and keeps shared state in
 * SharedPreferenceHelper under string keys. Helper methods each blank or zero their result key,
 * then start a request on a background thread through PaytmModel, PaymentModel or ScanCardModel.
 * Each model calls back into the matching update or get method here, which parses the JSON and
 * writes the final value, so an empty string means no answer has arrived yet. It also runs a
 * Razorpay checkout with a timeout, toggles AutoStartService and the app lock across pause and
 * resume, and opens system settings through hidden tap gestures and a PIN dialog.
 */
package com.meltevia.loadcell

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.Payment.view.Razorpay
import com.meltevia.loadcell.ScanCard.model.ScanCardModel
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AutoStartService
import com.meltevia.loadcell.Utils.MyExceptionHandler
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.callbacks.FragmentCallbacks
import com.meltevia.nueecore.common.BaseActivity
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Implements every presenter callback the three models use, so many overrides are left empty; only
 * the callbacks whose results are stored in preferences have bodies.
 */
class MainActivity : BaseActivity(), FragmentCallbacks, PaytmPresenter, PaymentPresenter, PaymentResultWithDataListener, ScanCardPresenter {

    /**
     * Tap counter for the toolbar gesture; it is a field, so the count survives repeated
     * setToolbarSetting calls until openSetting resets it.
     */
    private var debugclicks: Int = 0
    /**
     * Start of the current toolbar tap window; zero means no window is open.
     */
    private var startMillis: Long = 0L
    lateinit var sp: SharedPreferenceHelper
    lateinit var paytmModel: PaytmModel
    lateinit var paymentModel: PaymentModel
    lateinit var scanCardModel: ScanCardModel
    private var isOnMain: Boolean = true
    /**
     * Razorpay timeout timer, created by makeRazorpayPayment and cancelled by either payment
     * callback so only one outcome is reported.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var intent: Intent? = null
    internal var imm: InputMethodManager? = null
    private var co: Checkout? = null

    override fun setLayoutId(): Int {
        // requestWindowFeature only takes effect before the content view is set, so it has to run
        // here, before the returned layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return R.layout.activity_main
    }

    /**
     * Builds the models with this activity as their presenter, so their results come back to the
     * callbacks below. It then resets the flags: forceClosed false lets onPause and onDestroy
     * restart AutoStartService again, and the refill phone is cleared.
     */
    override fun initVariables() {
        Log.d("TAG", "MainActivity")
        isOnMain = true
        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // just this activity.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))
        paytmModel = PaytmModel(applicationContext, this)
        paymentModel = PaymentModel(applicationContext, this)
        scanCardModel = ScanCardModel(applicationContext, this)
        sp = SharedPreferenceHelper("Load_cell_data", applicationContext)
        imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        sp.addBoolean("forceClosed", false)
        sp.addBoolean("app_status", false)
        sp.addString("refill_agent_phone", "")
        sp.addBoolean("service_started", false)
        sp.addBoolean("start_imei_timer", false)
    }

    /**
     * Swaps the fragment container for the error panel and installs two hidden five-tap gestures.
     * The counters are locals, so each call to showError starts them from zero with fresh
     * listeners.
     */
    fun showError() {
        findViewById<RelativeLayout>(R.id.error_container).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.container).visibility = View.GONE

        var firstClickMillis = 0L
        var imageClicks = 0
        var textClicks = 0
        findViewById<ImageView>(R.id.error_img)?.setOnClickListener {
            var now = System.currentTimeMillis()
            // The window opens on the first tap and is not extended by later taps, so the fifth
            // tap within 5000 ms of the first opens settings. The text listener shares firstClickMillis,
            // so tapping it after the window expires restarts the window for the image too.
            if (firstClickMillis == 0L || now - firstClickMillis > 5000) {
                firstClickMillis = now
                imageClicks = 0
            } else {
                imageClicks += 1;
            }
            // The counter reaches 4 on the fifth tap and goes past 4 on later taps, so the dialog
            // opens once per window.
            if (imageClicks == 4) {
                openSetting()
            }
        }

        findViewById<TextView>(R.id.error_text1).setOnClickListener {
            var now = System.currentTimeMillis()
            if (firstClickMillis == 0L || now - firstClickMillis > 5000) {
                firstClickMillis = now
                textClicks = 0
            } else {
                textClicks += 1;
            }
            // The fifth tap on the text leaves the error panel and jumps straight to
            // ConfigureImeiFragment without asking for the PIN.
            if (textClicks == 4) {
                hideError()
                fragmentReplace(ConfigureImeiFragment())
            }

        }
    }

    fun hideError() {
        findViewById<RelativeLayout>(R.id.error_container).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.container).visibility = View.VISIBLE
    }

    fun showBackBtn() {
        findViewById<RelativeLayout>(R.id.back_btn_layout).visibility = View.VISIBLE
        findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE

    }

    /**
     * Hides only the layout; back_btn keeps the visibility showBackBtn gave it.
     */
    fun hideBackBtn() {
        findViewById<RelativeLayout>(R.id.back_btn_layout).visibility = View.GONE
    }

    /**
     * The toolbar gesture uses a 3000 ms window and fires when debugclicks reaches 5, which is the
     * sixth tap in that window.
     */
    fun setToolbarSetting() {
        findViewById<TextView>(R.id.toolbar_heading).setOnClickListener {
            var now = System.currentTimeMillis()

            if (startMillis == 0L || now - startMillis > 3000) {
                startMillis = now
                debugclicks = 0
            } else {
                debugclicks += 1
            }
            if (debugclicks == 5) {
                openSetting()
            }
        }
    }

    /**
     * Resets both amounts to "0.0" and min_wall_bal to 0 before asking, so a failed or unparsable
     * response leaves zeros rather than the previous user's values.
     */
    fun getPendingAmt() {
        doAsync {
            try {
                val data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                data.put("imei", sp.getString("imei"))
                sp.addString("user_pending_amt", "0.0")
                sp.addString("user_preauth_amt", "0.0")
                sp.addInt("min_wall_bal", 0)
                paymentModel.getPendingAmt(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * An unparsable reply leaves response null, and the zero defaults stay. When status is true,
     * min_wall_bal is the sum of the integer parts, e.g. "12.75" and "5.5" give 12 + 5 = 17.
     */
    override fun updatePendingAmtResponse(res: String) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("pending amt response - $response")
        if (response != null && response.getBoolean("status")) {
            var pending_amt = response.getString("user_pending_amt")
            sp.addString("user_pending_amt", pending_amt)

            pending_amt = response.getString("user_preauth_amt")
            sp.addString("user_preauth_amt", pending_amt)

            var min_wallet_balance = sp.getString("user_pending_amt").toDouble().toInt()
            min_wallet_balance += sp.getString("user_preauth_amt").toDouble().toInt()

            sp.addInt("min_wall_bal", min_wallet_balance)
        }
    }

    /**
     * Clears user_paytm_eligibility to "" so readers can tell the lookup is still pending.
     */
    fun checkConsultWallet() {
        doAsync {
            try {
                val data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                sp.addString("user_paytm_eligibility", "")
                paytmModel.paytmWalletConsult(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getConsultResponse(res: String?) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("consult response - $response")
        // Status true gives "new" for type new and "repeat" for any other type. Status false gives
        // "not_eligible" when type is absent and "low_balance" when type is repeat. Any other
        // case, including an unparsable reply, leaves "".
        if (response != null && response.getBoolean("status")) {
            if (response.getString("type").equals("new", true)) {
                sp.addString("user_paytm_eligibility", "new")
            } else {
                sp.addString("user_paytm_eligibility", "repeat")
            }
        } else if (response != null && !response.has("type")) {
            sp.addString("user_paytm_eligibility", "not_eligible")
        } else if (response != null && response.getString("type").equals("repeat", true)) {
            sp.addString("user_paytm_eligibility", "low_balance")
        }
    }

    override fun showProgress(isCancelable: Boolean) {}

    override fun removeProgress() {}

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}

    override fun handleNetworkError() {}

    override fun handleWalletOtpError(s: String?) {}

    override fun handleWalletValidateError(s: String?) {}

    /**
     * A consult failure still writes a final value, so code waiting on the key does not stay on
     * "".
     */
    override fun handleWalletConsultError(s: String?) {
        sp.addString("user_paytm_eligibility", "not_eligible")
    }

    override fun getWalletOtpResponse(res: String?) {}

    override fun getValidateOtpResponse(res: String?) {}

    /**
     * The request body is a one-element JSONArray holding mobile and amount; user_lp_eligibility
     * is blanked first to mark the lookup as pending.
     */
    fun checkLpEligibility(amount: String) {
        doAsync {
            try {
                val jsonArray = JSONArray()
                val data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                data.put("amount", amount)
                jsonArray.put(data)
                sp.addString("user_lp_eligibility", "")
                paymentModel.lazyPayEligibility(jsonArray)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun qwikcilverInitiate() {
        doAsync {
            try {
                // Blanked first so "" means pending; updateQwikcilverInitiate later writes
                // success, failed or "" again.
                sp.addString("qwikcilver_initiate", "")
                scanCardModel.qwikcilverInitiate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getStoredCards() {
        doAsync {
            try {
                // Blanked first; updateGetStoredCards fills it only when the reply succeeds.
                sp.addString("stored_cards", "")
                paymentModel.getStoredCards(sp.getString("user_phone"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun checkOlaEligibility(amount: String) {
        doAsync {
            try {
                sp.addString("ola_data", "")
                val jsonArray = JSONArray()
                val data = JSONObject()
                data.put("mobile", sp.getString("user_phone"))
                // The order id is the stored imei followed by the current millis, e.g. "A1" and
                // 1700000000000 give "A11700000000000". It is saved as ola_order_id so olaDebit
                // later sends the same id.
                val ts = System.currentTimeMillis().toString()
                sp.addString("ola_order_id", sp.getString("imei") + ts)
                data.put("orderId", sp.getString("imei") + ts)
                data.put("orderAmount", amount)
                jsonArray.put(data)
                sp.addString("user_ola_eligibility", "")
                paymentModel.olaEligibility(jsonArray)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the caller's thread with a fixed amount of "1.00" against the order id saved by
     * checkOlaEligibility, so checkOlaEligibility must run first.
     */
    fun olaDebit() {
        try {
            val jsonArray = JSONArray()
            val data = JSONObject()
            data.put("mobile", sp.getString("user_phone"))
            data.put("orderId", sp.getString("ola_order_id"))
            data.put("amount", "1.00")
            jsonArray.put(data)
            paymentModel.olaDebit(jsonArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateQwikcilverInitiate(res: String) {
        try {
            val response = JSONObject(res)
            Timber.d("Qwikcilver initiate response - $response")

            // Success needs a reply longer than one character with success true; the data object
            // is stored as a string for later readers.
            if (res.length > 1 && (response.getBoolean("success"))) {
                sp.addString("qwikcilver_initiate", "success")
                val data = response.optJSONObject("data")
                sp.addString("qwikcilver_initiate_data", data.toString())
            } else {
                sp.addString("qwikcilver_initiate", "failed")
            }
        } catch (e: Exception) {
            // A parse failure resets the key to "", the same value as pending.
            sp.addString("qwikcilver_initiate", "")
            e.printStackTrace()
        }
    }

    override fun handleQwikcilverCardReadError() {}

    override fun updateQwikcilverCardRead(response: String) {}

    override fun updateLpEligibilty(res: String) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("lazypay response - $response")

        // Status true with a type other than repeat or new writes nothing and leaves "". Status
        // false or an unparsable reply gives "not_eligible".
        if (response != null && response.getBoolean("status")) {
            if (response.getString("type").equals("repeat", true)) {
                sp.addString("user_lp_eligibility", "repeat")
            } else if (response.getString("type").equals("new", true)) {
                sp.addString("user_lp_eligibility", "new")
            }
        } else {
            sp.addString("user_lp_eligibility", "not_eligible")
        }
    }

    override fun updateLpInitiate(res: String?) {}

    override fun handleQwikcilverEligibilityError() {}

    override fun updateQwikcilverEligibility(response: String) {}

    override fun updateOlaEligibility(res: String?) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("ola eligibility response - $response")

        // eligible_amt is kept only when positive, else stored as "0". Type "old" maps to
        // "repeat", and a "new" user with a positive amount triggers the 1.00 debit at once.
        if (response != null && response.getBoolean("status")) {
            if (response.has("eligible_amt") && response.getInt("eligible_amt") > 0) {
                val amt = response.getString("eligible_amt")
                sp.addString("ola_eligible_amt", amt)
            } else {
                sp.addString("ola_eligible_amt", "0")
            }
            if (response.getString("type").equals("old", true)) {
                sp.addString("user_ola_eligibility", "repeat")
            } else if (response.getString("type").equals("new", true)) {
                sp.addString("user_ola_eligibility", "new")
                if (sp.getString("ola_eligible_amt").toDouble() > 0) {
                    olaDebit()
                }
            }
        } else {
            sp.addString("user_ola_eligibility", "not_eligible")
        }
    }

    override fun updateGetStoredCards(res: String?) {
        var response: JSONObject? = null
        try {
            response = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.d("Juspay get stored cards - $response")

        // stored_cards is set only on success. cards_eligibility becomes "true" even when the
        // array is empty.
        if (response != null && response.getBoolean("success")) {
            val storedCards = response.getJSONArray("stored_cards")
            sp.addString("cards_eligibility", "true")
            sp.addString("stored_cards", storedCards.toString())
        } else {
            sp.addString("cards_eligibility", "not_eligible")
        }
    }

    /**
     * Stores the redirect url and body from the debit reply; any failure clears both and blanks
     * user_ola_eligibility back to "".
     */
    override fun updateOlaDebit(res: String?) {
        try {
            val response = JSONObject(res)
            sp.addString("ola_url", response.getString("url"))
            sp.addString("ola_data", response.getString("body"))
        } catch (e: Exception) {
            e.printStackTrace()
            sp.addString("user_ola_eligibility", "")
            sp.addString("ola_url", "")
            sp.addString("ola_data", "")
        }
    }

    fun makeRazorpayPayment() {
        // Gives the checkout 180000 ms with one-second log ticks; on expiry
        // paymentError("timeout") reports failure and relaunches this activity.
        countDownTimer = object : CountDownTimer(180000, 1000) {
            override fun onTick(timeRemaining: Long) {
                Log.d("rp_timer", "" + timeRemaining)
            }

            override fun onFinish() {

                paymentError("timeout")
            }
        }.start()

        /*** setting values in a json object which we are passing to razor pay payment gateway ****/
        co = Checkout()
        // The charge is the integer part of the pending amount plus that of the preauth amount,
        // e.g. 12 + 5 = 17 rupees, sent as 1700 paise below.
        var amount = (sp.getString("user_pending_amt").toDouble().toInt())
        amount += (sp.getString("user_preauth_amt").toDouble().toInt())
        val options = JSONObject()
        options.put("name", "Corner Shop")
        options.put("description", "Shopping with Corner Shop")
        options.put("image", "")
        options.put("currency", "INR")
        options.put("amount", amount * 100) // pass amount in currency subunits
        val preFill = JSONObject()
        preFill.put("email", "care@shop.example")
        preFill.put("contact", sp.getString("user_phone"))
        preFill.put("method", "upi")
        options.put("prefill", preFill)
        // The checkout reports back through onPaymentSuccess or onPaymentError, since this
        // activity implements PaymentResultWithDataListener.
        co!!.open(this, options)
    }

    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        // Cancelling first stops the timeout from also reporting a failure for the same order.
        countDownTimer!!.cancel();
        paymentError("failed")
    }

    /**
     * Reports the failure with order_id and the same recomputed amount. "failed" shows the
     * Razorpay fragment with rp_status payment_error, and any other status restarts MainActivity
     * in a cleared task. It posts to the UI thread because the fragment transaction and activity
     * start must run there.
     */
    fun paymentError(status: String) {
        runOnUiThread {
            var amount = (sp.getString("user_pending_amt").toDouble().toInt())
            amount += (sp.getString("user_preauth_amt").toDouble().toInt())
            val jsonArray = JSONArray()
            val data = JSONObject()
            data.put("orderId", sp.getString("order_id"))
            data.put("amount", amount.toString())
            jsonArray.put(data)
            paymentModel.sendRazorpayFailureStatus(jsonArray)
            if (status == "failed") {
                sp.addString("rp_status", "payment_error")
                fragmentReplace(Razorpay())
            } else {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }

        }
    }

    /**
     * Sends order_id, amount, the gateway's data JSON and the phone to the model, then shows the
     * Razorpay fragment with rp_status payment_success.
     */
    override fun onPaymentSuccess(paymentId: String?, paymentData: PaymentData?) {
        runOnUiThread {
            countDownTimer?.cancel()
            var amount = (sp.getString("user_pending_amt").toDouble().toInt())
            amount += (sp.getString("user_preauth_amt").toDouble().toInt())
            val jsonArray = JSONArray()
            val data = JSONObject()
            data.put("orderId", sp.getString("order_id"))
            data.put("amount", amount.toString())
            data.put("json", paymentData!!.data.toString())
            data.put("mobile", sp.getString("user_phone"))
            jsonArray.put(data)
            paymentModel.sendRazorpaySuccessStatus(jsonArray)
            sp.addString("rp_status", "payment_success")
            fragmentReplace(Razorpay())
        }
    }

    override fun updateSendPaymentResponse(res: String) {}

    override fun updateOlaLink(res: Boolean) {}

    override fun updateQr(res: String?) {}

    override fun updateStatus(res: String?) {}

    override fun handleQrError(s: String) {}

    override fun handleStatusError(s: String) {}

    override fun getUpiQRResponse(res: String?) {}

    override fun getUpiStatus(res: String?) {}

    override fun handlUpiQRError(s: String) {}

    override fun handleUpiStatusError(s: String) {}

    override fun getUpiRefundResponse(res: String?) {}

    override fun handleUpiRefundError(res: String?) {}

    /**
     * app_status true marks the activity as not in front. AutoStartService restarts unless the
     * settings PIN set forceClosed. The empty catch also absorbs a null currentFocus.
     */
    override fun onDestroy() {
        Log.d("activity status", "activity destroyed")
        super.onDestroy()
        try {
            sp.addBoolean("app_status", true)
            if (!sp.getBoolean("forceClosed")) {
                startService(Intent(this, AutoStartService::class.java))
            }
            unRegisterNetworkReceiver()
            MyApplication.instance.stopLock(this)
            imm?.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
        }
    }

    /**
     * Does the same work as onDestroy, so the receiver may be unregistered twice;
     * unRegisterNetworkReceiver ignores the second failure.
     */
    override fun onPause() {
        Log.d("activity status", "activity paused")
        try {
            if (!sp.getBoolean("forceClosed")) {
                startService(Intent(this, AutoStartService::class.java))
            }
            sp.addBoolean("app_status", true)
            imm?.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            unRegisterNetworkReceiver()
            MyApplication.instance.stopLock(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onPause()
    }

    /**
     * Stops AutoStartService while the activity is visible, resets the Razorpay checkout state and
     * preloads it, and restarts the receiver and lock.
     */
    override fun onResume() {
        super.onResume()
        try {
            stopService(Intent(this, AutoStartService::class.java))
            isOnMain = true
            sp.addBoolean("app_status", false)
            Log.d("activity status", "activity resumed")
            Checkout.clearUserData(applicationContext)
            Checkout.preload(applicationContext)
            registerNetworkReceiver()
            MyApplication.instance.startLock(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Outside the try, so every resume shows SetupFragment even if the steps above threw.
        fragmentReplace(SetupFragment())
    }

    /**
     * Empty, so the back key does nothing in this activity.
     */
    override fun onBackPressed() {}

    /**
     * Listens for the connectivity-change broadcast; registered in onResume and removed in onPause
     * and onDestroy.
     */
    fun registerNetworkReceiver() {
        try {
            this.registerReceiver(
                WifiReceiver, IntentFilter(
                    "android.net.conn.CONNECTIVITY_CHANGE"
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unRegisterNetworkReceiver() {
        try {
            // Unregistering a receiver that is not registered throws, so the exception is
            // swallowed to make repeated calls harmless.
            this.unregisterReceiver(WifiReceiver)
        } catch (e: Exception) {
        }
    }

    val WifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connectivity changes are acted on only while the phone-entry fragments are on
            // screen.
            if (getVisibleFragment() is OtpPhoneFragment || getVisibleFragment() is RefillPhoneFragment) {
                checkConnectivity()
            }
        }
    }

    /**
     * Returns false for a null name, otherwise true only if a running app process has exactly that
     * name.
     */
    fun isNamedProcessRunning(processName: String?): Boolean {
        if (processName == null) {
            return false
        }
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val processes = manager.runningAppProcesses
        for (process in processes) {
            if (processName == process.processName) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible.
     */
    fun getVisibleFragment(): Fragment? {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment != null && fragment.isVisible) return fragment
            }
        }
        return null
    }

    fun checkConnectivity() {
        val cnxManager = baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cnxManager.activeNetworkInfo
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Counts as connected only when Wi-Fi is enabled and the active network is Wi-Fi; mobile
        // data alone shows the error panel.
        if (wifi.isWifiEnabled && netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI) {
            fragmentReplace(SetupFragment())
            hideError()
        } else {
            showError()
            findViewById<TextView>(R.id.error_timer).visibility = View.GONE
            // Shows the soft keyboard with the error panel. Try again returns to SetupFragment
            // without checking the network first; a later broadcast checks again only if a
            // phone-entry fragment is visible.
            imm!!.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            findViewById<Button>(R.id.error_tryagain).setOnClickListener {
                fragmentReplace(SetupFragment())
                hideError()
            }
        }
    }

    /**
     * Resets the toolbar counters so the gesture has to start over after the dialog. The numeric
     * password field hides the digits, and setCancelable(false) means only the buttons close it.
     */
    fun openSetting() {
        Log.d("MainActivity", "Opening Settings")
        debugclicks = 0
        startMillis = 0
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Enter settings pin")
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        alert.setView(input)
        alert.setCancelable(false)
        // A wrong entry closes the dialog with no message and changes no state.
        alert.setPositiveButton("Ok") { _, _ ->
            val text = input.text
            // Only an entry equal to the PIN is accepted. Setting forceClosed stops onPause and
            // onDestroy from restarting AutoStartService before the system settings screen opens.
            if (text.toString() == "1323") {
                sp.addBoolean("forceClosed", true)
                stopService(Intent(this, AutoStartService::class.java))
                try {
                    MyApplication.getInstance().stopLock(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                startActivity(Intent("android.settings.SETTINGS"))
            }
        }
        alert.setNegativeButton("Cancel") { _, _ -> }
        alert.show()
    }

}
