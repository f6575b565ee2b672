/*
 * Drives a kiosk start screen where a customer either enters a 10-digit phone number to request an
 * OTP or a 6-digit access code to load a prepared order, and it shows a banner slideshow while
 * idle. Results come back through the SetupPresenter, BannerPresenter and OtpPresenter callbacks,
 * which write into the "Load_cell_data" preferences and then switch MainActivity to the OTP, MPIN,
 * pick-product or PI update fragment. Three countdown timers share state: a 30 s idle timer that
 * calls reset(), a 310 s setup timer that captures a camera frame, and a 30 s submit timer that
 * locks the Verify button. The "pi_idle_check" preference gates the background camera and PI
 * update checks: resetPreferences() sets it true and any user activity or navigation sets it
 * false. initVariables() must run before the other members, since it creates sp, the models, imm
 * and the timers they all use.
 */
package com.meltevia.loadcell.Otp.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.denzcoskun.imageslider.ImageSlider
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.meltevia.loadcell.Banner.model.BannerModel
import com.meltevia.loadcell.Banner.presenter.BannerPresenter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Utils.sshClient
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.timerTask
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

@Suppress("DEPRECATION")
class OtpPhoneFragment : BaseFragment(), SetupPresenter, BannerPresenter ,OtpPresenter {
    /**
     * Location client; requestNewLocationData() creates it again before asking for a fresh fix.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var otpModel: OtpModel
    /**
     * Only MyTimerTask reads this, and it cancels it once every dot has been dimmed.
     */
    private var timer: Timer? = null
    /**
     * Set by the first update path that fires (SSH, PI API or camera PI) so PiUpdateFragment is
     * opened at most once per view.
     */
    var isUpdateStarted= false
    /**
     * 30 s idle timer; its onFinish calls reset(), which starts it again, so an untouched screen
     * clears itself every 30 s.
     */
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Fires after 310 s and, while "pi_idle_check" is true, sends a camera snapshot;
     * setupTimerStarted mirrors whether it has been started so reset() does not start it twice.
     */
    private var setupTimer: CountDownTimer? = null
    internal var timedOutTimer: CountDownTimer? = null
    /**
     * Locks the Verify button for 30 s after a phone number or access code is submitted, showing
     * the remaining seconds on it.
     */
    internal var submitPhoneNoTimer: CountDownTimer? = null
    private var setupTimerStarted= false;
    /**
     * Counts extra heading taps inside a 3 s window that starts at startMillis.
     */
    private var debugclicks = 0;
    private var startMillis: Long = 0L
    /**
     * True while SetBannerRunnable has the slideshow visible and the input form hidden.
     */
    var isBannerUp=false
    private var userType=""
    private var mpin=""
    private var mpinEnabled= false
    internal var accessCode = ""
    private var dotscount: Int = 0
    private var dots: Array<ImageView>? = null
    /**
     * lateinit, so getPhone() throws until onMobileValid(), reset() or setPhone() has assigned it.
     */
    internal lateinit var phone: String
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
    private lateinit var setupModel: SetupModel
    lateinit var sp: SharedPreferenceHelper
    private lateinit var bannerModel: BannerModel
    /**
     * Cleared on the first non-empty keystroke and set again by reset(); initVariables() shows the
     * banner only while it is true.
     */
    var isIdle=true
    lateinit var imm: InputMethodManager
    /**
     * Drives the one-minute "Resetting in" countdown of the access-code error; it is cancelled
     * before a new one is made so only one runs.
     */
    private var accessCodeFailedTimer: CountDownTimer? = null

    /**
     * Drawable resources shown, in this order, by ImageAdapterGridView in the payments grid; its
     * count is the size of this array.
     */
    var imageIDs = arrayOf(
        R.drawable.icon_paytm,
        R.drawable.ic_gpay,
        R.drawable.phone_pe_715_x_715,
        R.drawable.ic_sodexo,
        R.drawable.icon_bhim,
        R.drawable.whatsapp,
        R.drawable.credit_card,
        R.drawable.ic_truecaller_logo,
        R.drawable.unnamed,
        R.drawable.lazypay_icon
    )

    override fun setLayoutId(): Int {
        return R.layout.fragment_phone
    }

    /**
     * Sets up the toolbar, inputs, listeners, models and timers, starts the background
     * stop-camera, log-upload, banner and location requests, then shows the banner only when
     * cached banner files exist and the screen is idle.
     */
    override fun initVariables(view: View) {
        hideNavigation()

        // Shows the toolbar with the heading and hides the back button, cart card and logo.
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.VISIBLE
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility=View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility=View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility=View.GONE

        activity!!.findViewById<TextView>(R.id.toolbar_heading).text=getString(R.string.otp_phone_fragment_heading)

        // Five taps on the heading within 3 seconds switch to agent refill mode
        debugclicks=0

        // The first tap, or any tap more than 3 s after the window began, restarts the window with
        // debugclicks at 0; each later tap adds 1, so the fourth extra tap (the fifth in all)
        // reaches 4 and opens RefillPhoneFragment.
        activity!!.findViewById<TextView>(R.id.toolbar_heading)!!.setOnClickListener {
            val time = System.currentTimeMillis()
            if (startMillis == 0L || (time - startMillis > 3000)) {
                startMillis = time
                debugclicks =0
            } else {
                debugclicks += 1
            }
            if (debugclicks == 4) {
                // All idle timers and the idle flag are stopped before leaving so they cannot
                // reset this screen or capture a frame after navigation.
                countDownTimer?.cancel()
                setupTimerStarted = false
                setupTimer?.cancel()
                submitPhoneNoTimer?.cancel()
                sp.addBoolean("pi_idle_check", false)
                val toast = Toast.makeText(context, "Agent Refill mode enabled", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                toast.show()
                (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
            }
        }


        // The grid adapter is set before sp exists; it reads only imageIDs.
        requireView().findViewById<GridView>(R.id.payments_grid).adapter =
            ImageAdapterGridView(this@OtpPhoneFragment.context!!)
        // sp must be created here, before resetPreferences() and every callback that reads it.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Clears any user, order and session values left by a previous customer and sets
        // "pi_idle_check" back to true.
        resetPreferences()
        EventLogger.addEvent(
            context!!, Event.OTP_PHONE_PAGE_LOADED, HashMap()
        )

        isUpdateStarted = false
        setupModel = SetupModel(view.context, this)
        bannerModel = BannerModel(view.context, this)
        otpModel = OtpModel(view.context, this)
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.phoneNo).inputType = 18 // numeric, masked
        requireView().findViewById<EditText>(R.id.phoneNo).transformationMethod = SingleLineTransformationMethod()
        requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
        requireView().findViewById<EditText>(R.id.access_code).inputType = 18 // numeric, masked
        requireView().findViewById<EditText>(R.id.access_code).transformationMethod = SingleLineTransformationMethod()
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!! as MainActivity)

        // One watcher serves both fields; it tells them apart by comparing the changed Editable
        // with the access_code field's Editable.
        var textWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Typing in one field clears the other; that clear calls this watcher again
                    // with an empty text, which this check ignores, so the field being typed in
                    // keeps its text.
                    if(s.toString()!="") {
                        if (requireView().findViewById<EditText>(R.id.access_code)
                                .getEditableText().hashCode() == s.hashCode()
                        ) {
                            requireView().findViewById<EditText>(R.id.phoneNo).setText("")
                            requireView().findViewById<EditText>(R.id.access_code)
                                .setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));

                        } else {
                            requireView().findViewById<EditText>(R.id.access_code).setText("")
                            requireView().findViewById<EditText>(R.id.phoneNo)
                                .setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));

                        }
                        // Any keystroke counts as activity: the setup timer stops, the 30 s idle
                        // timer restarts from full and background checks are paused.
                        isIdle = false
                        setupTimerStarted = false
                        setupTimer?.cancel()
                        countDownTimer?.cancel()
                        countDownTimer?.start()
                        sp.addBoolean("pi_idle_check", false)
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) { }
        };
        requireView().findViewById<EditText>(R.id.phoneNo).addTextChangedListener(textWatcher);
        requireView().findViewById<EditText>(R.id.access_code).addTextChangedListener(textWatcher);

        countDownTimer = object :
            CountDownTimer(30000L, 1000L) {
            override fun onFinish() {
                Log.d("countDownTimer", "Reset UI")
                reset()
            }

            override fun onTick(millisUntilFinished: Long) {

            }

        }
        countDownTimer?.start()
        // 310000 ms is 5 min 10 s before the camera snapshot in SetupCountDownTimer.onFinish.
        setupTimer = SetupCountDownTimer(310000L, 1000L);
        submitPhoneNoTimer= object : CountDownTimer(30000L, 1000L) {
            // Each tick keeps the button disabled and shows whole seconds left with two digits,
            // e.g. 7400 ms left gives "Verifying mobile number.. (07)".
            override fun onTick(millisUntilFinished: Long) {
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled = false
                val ms = String.format(
                        "%02d", millisUntilFinished / 1000
                )
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).text = "Verifying mobile number.. ($ms)"
            }
            // After 30 s the button is restored to "Verify", green and enabled, whether or not a
            // reply has arrived.
            override fun onFinish() {
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).text = "Verify"
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo)
                        .background = resources.getDrawable(R.drawable.button_border_green, null)
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled = true

            }
        }

        // Tapping the banner overlay counts as activity: the idle timer restarts, the setup timer
        // stops and the banner is hidden to reveal the form.
        requireView().findViewById<TextView>(R.id.open_phone).setOnClickListener {
            countDownTimer?.cancel()
            countDownTimer?.start()
            setupTimerStarted = false
            setupTimer?.cancel()
            if(isBannerUp) {
                setBanner(false)
            }
        }

        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setOnClickListener {
            // A non-empty access code takes priority; because the watcher clears the other field,
            // only one of the two normally holds text.
            if(requireView().findViewById<EditText>(R.id.access_code).text.length > 0)
                validateAccessCode()
            else
                onMobileValid()
        }

        // Runs off the UI thread; a failure in any step is printed and skips the steps after it.
        doAsync {
            try {
                Timber.d("call stopcam")
                setupModel.stopCamera()
                Timber.d("logsync started")
                AppUtility.uploadFile(context!!)
                Timber.d("getBannerList -request sent")
                bannerModel.getBannerList("HOME")
                Timber.d("get Location")
                getLastLocation()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        if (getImagesList().size!=0 && isIdle) {
            setBanner(true)
        } else {
            setBanner(false)
        }
        // The setup timer starts once here; reset() restarts it only when setupTimerStarted is
        // false.
        setupTimer?.start()
        setupTimerStarted=true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the background PI update checks as soon as the view exists.
        checkforPiUpdate()

        requireView().findViewById<EditText>(R.id.access_code).showSoftInputOnFocus = true

        // Asks the keyboard to show for the focused phone field; imm was set in initVariables(),
        // which must run first.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * Builds a JSON snapshot of battery, memory and cached location for the setup timer's logging;
     * any exception yields an empty JSONObject.
     */
    fun getBatteryStatus(): JSONObject {
        try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery Intent without subscribing to updates.
            val batteryStatus = context?.registerReceiver(null, ifilter)
            // Rounds up to at most two decimals, e.g. 37.501 becomes "37.51" and 4.0 becomes "4".
            val df = DecimalFormat("#.##").apply { roundingMode = RoundingMode.CEILING }

            // The battery temperature extra is in tenths of a degree Celsius, so a reading of 312
            // is later stored as 31.2.
            val temp = batteryStatus?.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0
            )
            val level: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val chargeLevel = level.toString()
            val status: Int? = batteryStatus?.getIntExtra(
                    BatteryManager.EXTRA_STATUS,
                    -1
            )
            // Charging counts when the status is charging or full, or when the plug is USB or AC.
            val isCharging: Boolean =
                status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            val chargePlug: Int? = batteryStatus?.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED,
                    -1
            )
            val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC

            var actManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            actManager.getMemoryInfo(memInfo)
            // Bytes divided by 1024^3 give gigabytes, e.g. 4294967296 bytes becomes 4.0 and is
            // stored as "4 GB".
            val totalMemory: Double = memInfo.totalMem / 1024.0.pow(3.0)
            // Free memory as a percentage of total, e.g. 1.5 GB free of 4 GB gives 37.5 and "37.5
            // %".
            val availableMemory: Double = memInfo.availMem.toDouble() / memInfo.totalMem * 100.0

            val res = JSONObject()
            res.put("charging", isCharging || usbCharge || acCharge)
            res.put("battery_level", chargeLevel)
            if(temp == null || temp != 0) {
                res.put(
                        "battery_temp", temp?.let { it / 10f }
                )
            }
            res.put("ram_size", df.format(totalMemory) + " GB")
            res.put("ram_available", df.format(availableMemory) + " %")
            // Latitude and longitude come from the strings getLastLocation() or mLocationCallback
            // saved; each is added only when non-empty.
            if (sp.getString("latitude").isNotEmpty())
                res.put("latitude", sp.getString("latitude"))
            if (sp.getString("longitude").isNotEmpty())
                res.put("longitude", sp.getString("longitude"))
            return res
        }catch (e:Exception){
            e.printStackTrace()
            Timber.e("getBatteryStatus error : %s",Unit.toString())
        }
        return JSONObject()
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        try {
            if (checkPermissions() && isLocationEnabled()) {
                // The completion listener is tied to the activity, so it is dropped when the
                // activity stops.
                mFusedLocationClient!!.lastLocation.addOnCompleteListener(
                        activity!! as MainActivity
                ) { task ->
                    val location = task.result
                    if (location == null) {
                        requestNewLocationData()
                    } else {
                        sp.addString("latitude", location.latitude.toString())
                        sp.addString("longitude", location.longitude.toString())
                    }
                    Timber.d("lat : ${location?.latitude}, long : ${location?.longitude}")
                }
            }else{
                Timber.d("getLastLocation - ${checkPermissions()} ${isLocationEnabled()} ")
            }
        }catch (e:Exception){
            e.printStackTrace()
            Timber.e("getLastLocation error :%s",Unit.toString())

        }
    }

    /**
     * True when either the GPS or the network provider is on.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager =
            activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
        )
    }

    /**
     * Both coarse and fine location must be granted; one alone returns false.
     */
    private fun checkPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun requestNewLocationData() {
        try {
            var mLocationRequest = LocationRequest()
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mLocationRequest.interval = 0
            mLocationRequest.fastestInterval = 0
            // One update only, so the request ends after the first fix.
            mLocationRequest.numUpdates = 1

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!! as MainActivity)

            mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest, mLocationCallback,
                    Looper.myLooper()
            )
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Saves the fix as strings under "latitude" and "longitude", the same keys getLastLocation()
     * writes.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            var mLastLocation = locationResult.lastLocation
            sp.addString("latitude", mLastLocation.latitude.toString())
            sp.addString("longitude", mLastLocation.longitude.toString())
            Timber.d("Callback -> lat : ${mLastLocation.latitude}, long1 : ${mLastLocation.longitude}")
        }
    }

    /**
     * Called on load, on idle reset and on OTP or access-code failure; it blanks the session,
     * order and cart keys, zeroes the amounts and re-enables "pi_idle_check".
     */
    private fun resetPreferences() {
        sp.addString("user_phone", "")
        sp.addString("user_pending_amt", "0.0")
        sp.addString("user_preauth_amt", "0.0")
        sp.addString("session_id", "")
        sp.addString("order_id", "")
        sp.addString("refill_agent_phone", "")
        sp.addString("proposed_item_list", "")
        sp.addString("selected_product_list", "")
        sp.addInt("total_count", 0)
        sp.addString("doors_to_open", "")
        sp.addString("calculated_price", "0")
        sp.addString("total_bill_amount", "0")
        sp.addBoolean("pi_idle_check", true)
        sp.addBoolean("start_imei_timer", false)
    }

    /**
     * Runs on a background thread: asks the server for a PI update (answered in updatePiVerCheck)
     * and, when the camera PI is not yet marked deployed and its IP is known, runs the update
     * script on it over SSH.
     */
    fun checkforPiUpdate() {
        doAsync {
            try {
                setupModel.piUpdateCheck()
                if (!sp.getBoolean("pi_deployed")
                        && sp.getString("camera_ip").isNotEmpty()) {
                    Timber.d("pi update check - ssh started")
                    val command ="cd /neuu/app && sudo wget https://static.example/updateCameraPI.sh -O updateCameraPI.sh && sudo chmod +x updateCameraPI.sh && sudo ./updateCameraPI.sh"
                    // A return value of 101 from deployToMachine is treated as an update being
                    // applied; isUpdateStarted keeps a second path from opening the update screen
                    // again.
                    if(sshClient.deployToMachine(sp.getString("camera_ip"), "pi", "<pi_ssh_password>", command)==101 && !isUpdateStarted) {
                        Timber.d("camera pi update check- ssh update found")
                        isUpdateStarted = true
                        sp.addString("which_upgrade", "pi_ssh_update")
                        setPIUpdateScreen()
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * Accepts exactly 10 characters; the session id becomes the phone followed by the current time
     * without colons, the OTP is requested and the button is locked for 30 s.
     */
    private fun onMobileValid() {
        requireView().findViewById<EditText>(R.id.phoneNo).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        phone = requireView().findViewById<EditText>(R.id.phoneNo).text.toString()
        if(phone.length == 10){
            sp.addString("session_id", "$phone${CommonUtil.getCurrentTimeWithoutColon()}")
            EventLogger.addEvent(
                    context!!, Event.MOBILE_NUMBER_ENTERED, HashMap()
            )
            otpModel.sendOtpRequest(phone)
            submitPhoneNoTimer?.start()

        }else{
            // A wrong length only turns the field's tint red; nothing is sent.
            requireView().findViewById<EditText>(R.id.phoneNo).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        }
    }

    /**
     * Same flow as onMobileValid() for a 6-character access code; the order data comes back in
     * updateGetAccessCodeData().
     */
    private fun validateAccessCode() {
        requireView().findViewById<EditText>(R.id.access_code).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        accessCode = requireView().findViewById<EditText>(R.id.access_code).text.toString()
        if(accessCode.length == 6){
            sp.addString("session_id", "$accessCode${CommonUtil.getCurrentTimeWithoutColon()}")
            EventLogger.addEvent(
                    context!!, Event.ACCESS_CODE_ENTERED, HashMap()
            )
            otpModel.getAccessCodeOrderData(accessCode)
            submitPhoneNoTimer?.start()

        }else{
            requireView().findViewById<EditText>(R.id.access_code).setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        }
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Shows each imageIDs entry as a 100 x 100 image with 10 px padding, reusing convertView when
     * the grid passes one.
     */
    inner class ImageAdapterGridView(private val mContext: Context) : BaseAdapter() {

        override fun getCount(): Int {
            return imageIDs.size
        }

        /**
         * getItem and getItemId are not needed to draw the grid, so they return null and 0.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val mImageView: ImageView
            if (convertView == null) {

                mImageView = ImageView(mContext)
                mImageView.layoutParams = GridLayoutManager.LayoutParams(100, 100)
                mImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                mImageView.setPadding(10, 10, 10, 10)

            } else {
                mImageView = convertView as ImageView
            }

            mImageView.setImageResource(imageIDs[position])
            return mImageView
        }

    }

    /**
     * Immersive sticky mode hides both system bars; a swipe shows them briefly, then they hide
     * again.
     */
    fun hideNavigation() {
        val decorView = activity?.window?.decorView
        if (decorView != null) {
            decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Each run dims the last remaining dot and decrements dotscount; once it reaches 0 it cancels
     * timer and hides the banner, all on the UI thread.
     */
    inner class MyTimerTask : TimerTask() {

        override fun run() {

            activity?.runOnUiThread(java.lang.Runnable {
                if (dotscount > 0) {
                    dots!![dotscount - 1].setImageResource(R.drawable.logo_bg)
                    dotscount -= 1
                } else {
                    timer!!.cancel()
                    setBanner(false)
                }
            })
        }

    }

    /**
     * Always posts to the UI thread, so background callbacks may call it.
     */
    fun setBanner(showBanner : Boolean){
        activity!!.runOnUiThread(
                SetBannerRunnable(this, showBanner)
        )
    }

    /**
     * Stops every idle timer and background check before handing the session to MainActivity, then
     * opens MpinFragment when "mpinEnabled" was stored by updateOtpResponse(), otherwise
     * OtpFragment.
     */
    private fun setOTPScreen() {
        countDownTimer?.cancel()
        setupTimerStarted = false
        setupTimer?.cancel()
        submitPhoneNoTimer?.cancel()
        sp.addBoolean(
                "pi_idle_check",
                false
        )
        (activity!! as MainActivity).getPendingAmt()
        if(sp.getBoolean("mpinEnabled"))
            (activity!! as MainActivity).fragmentAdd(MpinFragment())
        else
            (activity!! as MainActivity).fragmentAdd(OtpFragment())
        (activity!! as MainActivity).getStoredCards()
        (activity!! as MainActivity).checkConsultWallet()
    }

    /**
     * Same timer and idle-flag shutdown as setOTPScreen(), then replaces this screen with
     * PiUpdateFragment.
     */
    private fun setPIUpdateScreen() {
        countDownTimer?.cancel()
        setupTimerStarted = false
        setupTimer?.cancel()
        submitPhoneNoTimer?.cancel()
        sp.addBoolean(
            "pi_idle_check",
            false
        )
        (activity!! as MainActivity).fragmentReplace(
            PiUpdateFragment()
        )
    }

    /**
     * Runs when the 30 s idle timer ends: clears the phone input and session data, restarts the
     * idle timer and brings the banner back when cached images exist.
     */
    private fun reset() {
        // Only the phone field is cleared here; the access-code field is cleared by the
        // access-code error timer.
        requireView().findViewById<EditText>(R.id.phoneNo).getText().clear()
        isIdle=true
        phone = ""
        requireView().findViewById<EditText>(R.id.phoneNo).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        resetPreferences()
        countDownTimer?.start()
        if (!setupTimerStarted) {
            setupTimerStarted = true
            setupTimer?.start()
        }
        if (getImagesList().size != 0 && !isBannerUp) {
            setBanner(true)
        }
    }

    /**
     * Cancels every timer so none touches the destroyed view, and marks the kiosk busy so pending
     * background checks do nothing.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        setupTimerStarted = false
        setupTimer?.cancel()
        submitPhoneNoTimer?.cancel()
        accessCodeFailedTimer?.cancel()
        timedOutTimer?.cancel()
        sp.addBoolean(
            "pi_idle_check",
            false
        )
        super.onDestroyView()

    }

    /**
     * Only onFinish is used: after 310 s, while "pi_idle_check" is true, it sends a small camera
     * frame and logs battery and location.
     */
    private inner class SetupCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
            CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            Timber.d("setupTimer -> onFinish")
            Timber.d("room temp - ok")
            if (sp.getBoolean("pi_idle_check")) {
                try {
                    val cam = activity!!.findViewById<TextureView>(R.id.cam_2)
                    // A 600 x 600 frame from the activity's cam_2 TextureView, saved as JPEG at
                    // quality 10 and sent Base64-encoded to statusCaptureCheck().
                    val bitmap = cam.getBitmap(600, 600)
                    val stream = ByteArrayOutputStream()
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 10, stream)
                    val imageInByte = stream.toByteArray()
                    stream.close()
                    val encodedString = Base64.encodeToString(imageInByte, Base64.DEFAULT)
                    setupModel.statusCaptureCheck(encodedString)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // optDouble gives NaN when the key is missing or not numeric, so isFinite() skips
                // the log in that case.
                if (getBatteryStatus().optDouble("battery_level").isFinite())
                    Timber.d("battery_level : ${getBatteryStatus().optDouble("battery_level")}")
                if (getBatteryStatus().optDouble("battery_temp").isFinite())
                    Timber.d("battery_temp : ${getBatteryStatus().optDouble("battery_temp")}")
                Timber.d("getLat :${sp.getString("latitude")}, getLong :${sp.getString("longitude")}")
            }
        }
    }

    override fun updateStopCam() {

    }

    override fun updateStatusCapture() {
    }

    /**
     * Runs only while idle; a status of exactly the integer 1 opens the PI update screen,
     * otherwise it moves on to the camera PI check, first fetching the camera IP when camera_url
     * is not set.
     */
    override fun updatePiVerCheck(res: String?) {
        try {
            if (sp.getBoolean("pi_idle_check")) {
                val response = JSONObject(res)
                // opt() returns whatever JSON parsed, so a numeric 1 matches but the string "1"
                // does not.
                if (response.opt("status") == 1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", response.optString("message"))
                    sp.addString("which_upgrade", "pi_api_update")
                    setPIUpdateScreen()
                } else {
                    if (sp.getString("camera_url").length > 1) {
                        setupModel.cameraPiUpdateCheck()
                    } else
                        setupModel.getCameraIpAddress()

                }
            }
        }catch (e:Exception){
            if (sp.getBoolean("pi_idle_check")) {
                if (sp.getString("camera_url").length > 1) {
                    setupModel.cameraPiUpdateCheck()
                } else
                    setupModel.getCameraIpAddress()
            }
            e.printStackTrace()
        }
    }

    /**
     * The reply maps image file names to URLs; it is handled only when it differs from the cached
     * "bannerJson", and missing files are downloaded in the background into the private
     * "productimages" directory.
     */
    override fun updateGetBannerResponse(response: String) {
        try {
            Log.d("updateGetBannerResponse", response)
            val data = JSONObject(response)
            if (sp.getString("bannerJson") != response) {
                sp.addString("bannerJson", response)
                val urls: Iterator<String> = data.keys()
                if (urls.hasNext()) {
                    while (urls.hasNext()) {
                        try {
                            val url = urls.next()
                            val imgUrl = data.optString(url)
                            if (imgUrl.isNotEmpty()) {
                                val cw = ContextWrapper(context)
                                val directory: File = cw.getDir("productimages", Context.MODE_PRIVATE)
                                val f = File(directory.absolutePath, url)
                                // A key that resolves outside "productimages", such as "../x.jpg",
                                // is skipped, and a file already on disk is not fetched again.
                                if (!f.exists() && isInsideDirectory(directory, f)) {
                                    doAsync {
                                        val bitmap = Picasso.get()
                                            .load(imgUrl)
                                            .get()
                                        AppUtility.saveToInternalStorage(context!!, bitmap, url)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.d("Exception img url:", urls.toString())
                        }
                    }
                    // The whole reply is stored as "BannerImageList"; getImagesList() later lists
                    // only the keys whose files exist, so images still downloading are left out.
                    sp.addString("BannerImageList", response)
                } else {
                    // An empty object clears both cached keys and hides a visible banner.
                    sp.addString("BannerImageList", "")
                    sp.addString("bannerJson", "")
                    if (isBannerUp) {
                        setBanner(false)
                    }
                }
            }
        } catch (e: Exception) {
            sp.addString("BannerImageList", "")
            sp.addString("bannerJson", "")
            if (isBannerUp) {
                setBanner(false)
            }
            e.printStackTrace()
        }
    }

    /**
     * A failed banner request clears the cache, so getImagesList() returns nothing and the banner
     * stays hidden.
     */
    override fun handleGetBannerError() {
        Log.d("getBannerList", "response failed")
        sp.addString("BannerImageList", "")
        sp.addString("bannerJson", "")
        if (isBannerUp) {
            setBanner(false)
        }
    }

    /**
     * Runs on the UI thread; a true "result" stores the user's MPIN, offers, type and VIP
     * settings, and the user goes on only when type and mpin are non-empty and the account is not
     * disabled.
     */
    override fun updateOtpResponse(response: JSONObject) {
        (activity)?.runOnUiThread(Runnable {
            if(response.has("result") && response.getBoolean("result")) {
                Log.d("otp response", response.toString())
                mpin = response.optString("mpin")
                mpinEnabled = response.optBoolean("isMpinEnabled", false)
                userType = response.optString("type")
                sp.addString("mpin", response.optString("mpin"))
                sp.addBoolean("mpinEnabled", response.optBoolean("isMpinEnabled", false))
                sp.addString("offers_list", response.optJSONArray("offers").toString())
                sp.addString("type", response.optString("type"))
                sp.addString("enableAutoOtp", response.optString("enableAutoOtp"))
                sp.addBoolean("isVipEnabled", response.optBoolean("isVipEnabled"))
                sp.addBoolean("isUserDisabled", response.optBoolean("isUserDisabled", false))
                sp.addInt("vipThreshold", response.optInt("vipThreshold", 200))
                if (userType != "" && mpin != "" && !response.optBoolean("isUserDisabled", false)) {
                    sp.addString("user_phone", phone)
                    hideNavigation()
                    setOTPScreen()
                } else {
                    // A disabled account gets the "Blocked" message; a missing type or mpin gets
                    // the generic one.
                    showOtpFailed(response.optBoolean("isUserDisabled", false))
                }
            }else{
                showOtpFailed(false)
            }
        })

    }

    /**
     * Both failure helpers post to the UI thread through a Runnable that drops its fragment
     * reference after one run.
     */
    private fun showOtpFailed(userDisabled:Boolean) {
        activity!!.runOnUiThread(
                ShowOtpFailedRunnable(this, userDisabled)
        )
    }

    private fun showAccessCodeFailed()  {
        activity!!.runOnUiThread(
            ShowAccessCodeFailedRunnable(this)
        )
    }

    /**
     * A network or parse failure also clears the session before showing the generic message.
     */
    override fun handleOtpError() {
        resetPreferences()
        showOtpFailed(false)
    }

    override fun updateGetCameraIp(res: String?) {
        try {
            var response = JSONObject(res)
            if (res != "" && response.getBoolean("success")) {
                if (sp.getBoolean("pi_idle_check")) {
                    val cameraIP = response.getString("camera_ip")
                    // An IP of one character or less is ignored, so camera_url stays unset.
                    if (cameraIP.length > 1) {
                        sp.addString("camera_ip", cameraIP)
                        sp.addString("camera_url", "http://" + cameraIP + ":8100")
                        setupModel.cameraPiUpdateCheck()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleGetCameraIpError() {
    }

    /**
     * Returns the keys of "BannerImageList" whose files exist inside "productimages"; an empty or
     * invalid stored string makes JSONObject throw and yields an empty list.
     */
    fun getImagesList(): ArrayList<String> {
        var imagesList: ArrayList<String> = ArrayList<String>()
        try {
            val cw = ContextWrapper(context!!)
            val directory: File = cw.getDir("productimages", Context.MODE_PRIVATE)
            val objectListString: String = sp.getString("BannerImageList")
            val obj = JSONObject(objectListString)
            val urls = obj.keys()
            while (urls.hasNext()) {
                val url = urls.next()
                val f = File(directory.absolutePath, url)
                if (f.exists() && isInsideDirectory(directory, f)) {
                    imagesList.add(url)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imagesList
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first; the trailing
     * separator keeps a sibling such as "productimages2" from matching.
     */
    private fun isInsideDirectory(directory: File, file: File): Boolean {
        val basePath = directory.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    /**
     * Ends the update chain: status exactly 1 while idle opens the update screen as
     * "camera_pi_update", once per view.
     */
    override fun updateCameraPiVerCheck(res: String?) {
        try {
            if (sp.getBoolean("pi_idle_check")) {
                val response = JSONObject(res)
                if (response.opt("status") == 1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", response.optString("message"))
                    sp.addString("which_upgrade", "camera_pi_update")
                    setPIUpdateScreen()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clearing camera_url makes the next updatePiVerCheck() fetch the camera IP again.
     */
    override fun handleCameraPiVerCheckError() {
        sp.addString("camera_url", "")
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun handleRefillOtpError() {
    }

    override fun updateIvrOtpResponse(res: JSONObject) {
    }

    override fun handleIvrError() {
    }

    override fun handlePiVerCheckError() {
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {
    }

    override fun updateMachineId(res: Any) {
    }

    override fun updateCheckTrays(response: String?) {
    }

    override fun handleCheckTrayError() {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {
    }

    override fun handleMPINOtpError() {
    }

    override fun handleNetworkError(o: String?) {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Loads a prepared order only when "status" is true and the echoed access_code equals the one
     * typed; any missing required key throws and ends in handleAccessCodeDataError().
     */
    override fun updateGetAccessCodeData(response: JSONObject) {
        try{
            Log.d("updateGetAccessCodeData", response.toString())
            var status = response.getBoolean("status");
            var msg = response.optString("msg");
            var data = response.getJSONObject("data")
            if(status && data.getString("access_code") == accessCode) {
                var proposedSkuJson = data.getJSONArray("proposed_sku_json")
                if (proposedSkuJson.length() != 0) {
                    val skuJsonLength = proposedSkuJson.length()
                    var doorList = ArrayList<Int>()
                    val skus = JSONArray()
                    for (tmpIdx in 0 until skuJsonLength) {
                        var tmpObj = proposedSkuJson.getJSONObject(tmpIdx)
                        var selItem = ProductItem()
                        selItem.setName(tmpObj.optString("name"))
                        selItem.setSku_id(tmpObj.optInt("sku_id"))
                        selItem.setDoor_id(tmpObj.optInt("door_id"))
                        selItem.setSelectedQuantity(tmpObj.optInt("purchased_qty"))
                        selItem.setSelling_price(tmpObj.optDouble("selling_price", 0.0))
                        // Each line total is price times quantity, e.g. 25.0 x 2 gives 50.0.
                        skus.put(JSONObject().put("skuid", selItem.getSku_id()).put("name", selItem.getName()).put("door_id", selItem.getDoor_id())
                            .put("qty", selItem.getSelectedQuantity()).put("sku_total", selItem.getSelling_price() * selItem.getSelectedQuantity()))
                        // Only doors with a positive quantity are kept, each once.
                        if (selItem.getSelectedQuantity() > 0 && !doorList.contains(selItem.getDoor_id())) {
                            doorList.add(selItem.getDoor_id())
                        }
                    }
                    // Sorted and stored as the list's text, e.g. door ids 3, 1, 3 become "[1, 3]".
                    doorList.sort()
                    sp.addString("doors_to_open", doorList.toString())
                    sp.addString("selected_product_list", proposedSkuJson.toString())
                    sp.addString("proposed_item_list", JSONObject().put("skus", skus).toString())
                    sp.addString("access_code", data.getString("access_code"))
                    sp.addString("order_id", data.getString("order_id"))
                    sp.addString("user_phone", data.getString("mobile"))
                    sp.addString("calculated_price", data.getString("invoice_bill"))
                    sp.addString("total_bill_amount", data.getString("bill_amount"))
                    // The order goes on only with at least one door, a positive invoice_bill and a
                    // non-empty order_id; otherwise resetPreferences() in the error handler blanks
                    // the keys it covers.
                    if(doorList.size > 0 && data.getString("invoice_bill").toDouble() > 0 && data.getString("order_id").length > 0) {
                        // The idle timer is cancelled first so reset() cannot run after the switch
                        // to PickProductFragment.
                        countDownTimer?.cancel()
                        (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                    }else{
                        handleAccessCodeDataError()
                    }

                } else {
                    handleAccessCodeDataError()
                }
            }else{
                handleAccessCodeDataError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleAccessCodeDataError()
        }
    }

    /**
     * Called from the failure paths of the access-code flow: clears the session and shows the
     * access-code Snackbar.
     */
    override fun handleAccessCodeDataError() {
        resetPreferences()
        showAccessCodeFailed()
    }

    /**
     * Throws a NullPointerException on null because of the non-null assertion.
     */
    fun setPhone(phone: String?) {
        Timber.d("phone otp $phone")
        this.phone = phone!!
    }

    /**
     * Shows the access-code error on the given views, disables comp and, when the message differs
     * from R.string.accesscode_error, starts a one-minute countdown after which both inputs, the
     * Verify button and the idle timer are restored.
     */
    fun showAccessCodeFailed(
        submitButton: Button,
        pharmacy: TextView,
        pharmacyError: String,
        comp: CircularProgressButton,
        phone: EditText,
        accessCode: EditText,
        theme_color: String
    ) {
        activity!!.runOnUiThread {
            accessCodeFailedTimer?.cancel()
            submitButton.background = resources.getDrawable(R.drawable.message_color, null)
            pharmacy.text = "AccessCode doesn't match the phone number"
            comp.setEnabled(false)
            if (pharmacy.text == resources.getString(R.string.accesscode_error)) {
                Timber.d("just wait")
            } else {
                // Counts down a minute, then resets the phone and access code inputs
                accessCodeFailedTimer = object : CountDownTimer(60000, 1000) {
                    // Shows the seconds left with two digits, e.g. 42000 ms gives "Resetting in
                    // 00: 42".
                    override fun onTick(millisUntilFinished: Long) {
                        val strSec =
                            String.format(
                                "%02d",
                                millisUntilFinished / 1000
                            )
                        activity
                            ?.findViewById<TextView>(R.id.error_timer)
                            ?.text = "Resetting in 00: $strSec";
                    }

                    override fun onFinish() {
                        requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                        requireView().findViewById<EditText>(R.id.phoneNo).text.clear()
                        requireView().findViewById<EditText>(R.id.access_code).text.clear()
                        setPhone("")
                        this@OtpPhoneFragment.accessCode = ""
                        submitPhoneNoTimer?.cancel()
                        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).text =
                            "Verify"
                        requireView()
                            .findViewById<CircularProgressButton>(R.id.submitPhoneNo).background =
                            resources.getDrawable(
                                R.drawable.button_border_green,
                                null
                            )
                        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled = true
                        countDownTimer?.start()
                        (activity!! as MainActivity).hideError()
                    }
                }
                accessCodeFailedTimer?.start()
            }
        }
    }

    /**
     * Holds a string for observers of getData(); setData() uses LiveData.setValue, which must be
     * called on the main thread.
     */
    private var data: MutableLiveData<String> = MutableLiveData<String>()

    fun getData(): LiveData<String> {
        return data
    }

    fun setData(data: String?) {
        this.data.value = data
    }

    fun getPhone(): String {
        return phone
    }

    /**
     * Only the idle timer is stopped here, so a stopped screen does not reset itself; the other
     * timers are cancelled in onDestroyView().
     */
    override fun onStop() {
        countDownTimer?.cancel()
        super.onStop()
    }

    /**
     * Static Runnable for the UI thread: builds slides from the cached banner files when showing,
     * or an empty list when hiding, then swaps the slideshow and the input form and updates
     * isBannerUp.
     */
    private class SetBannerRunnable(fragment: OtpPhoneFragment, isPlay: Boolean) : Runnable {
        var _fragment: OtpPhoneFragment? = fragment;
        var _isPlay=isPlay
        override fun run() {
            try {
                var imageArray = ArrayList<SlideModel>()
                if(_isPlay) {
                    _fragment?.let {
                        var imagesList = _fragment!!.getImagesList()
                        try {
                            val cw = ContextWrapper(it.context)
                            val directory: File = cw.getDir("productimages", Context.MODE_PRIVATE)
                            for (image in imagesList) {
                                val f = File(directory.absolutePath, image)
                                val imagePath = f.absolutePath
                                val slide: SlideModel = SlideModel(imagePath);
                                imageArray.add(slide)
                            }
                        }catch (e:Exception) {
                            // If reading the image directory fails, the setup timer is restarted;
                            // with no images the banner cache is cleared as well.
                            e.printStackTrace()
                            if (imagesList.size != 0) {
                                it.setupTimer?.start()
                            } else {
                                _fragment!!.sp.addString("BannerImageList", "")
                                _fragment!!.sp.addString("bannerJson", "")
                                it.setupTimer?.start()
                            }

                        }
                    }
                }
                _fragment?.let {
                    it.requireView().findViewById<ImageSlider>(R.id.setup_slider).setImageList(imageArray, ScaleTypes.FIT)
                    // The banner frame and the open_phone overlay are shown together and the input
                    // container is hidden, or the other way round.
                    it.requireView().findViewById<FrameLayout>(R.id.setup_frame_layout).visibility = if(_isPlay) View.VISIBLE else View.GONE;
                    it.requireView().findViewById<RelativeLayout>(R.id.container_relative_layout).visibility = if(_isPlay) View.GONE else View.VISIBLE;
                    it.requireView().findViewById<TextView>(R.id.open_phone).visibility = if(_isPlay) View.VISIBLE else View.GONE;
                    it.isBannerUp = _isPlay
                    // Clearing the reference makes a second run of this instance do nothing and
                    // stops it holding the fragment.
                    _fragment = null;
                }
            }catch( ex : Exception) {
                ex.printStackTrace()
            }
        }


    }


}

/**
 * Shows a long Snackbar anchored on noaccesslable, with the "Blocked" text when the account is
 * disabled; it runs at most once per instance.
 */
internal class ShowOtpFailedRunnable(fragment: OtpPhoneFragment, isUserDisabled: Boolean) : Runnable {
    var _fragment: OtpPhoneFragment? = fragment;
    var _isUserDisabled: Boolean = isUserDisabled;
    override fun run() {
        try {
            var _snackBarText = "Please enter valid phone no.";
            if(_isUserDisabled)
                _snackBarText = "This number is Blocked";
            _fragment?.let {
                Snackbar
                    .make(
                        it.requireView().findViewById<View>(R.id.noaccesslable),
                        _snackBarText,
                        Snackbar.LENGTH_LONG
                    )
                    .show()
            }
            _fragment = null;
        }catch( ex : Exception) {
            ex.printStackTrace()
        }
    }
}

/**
 * Same one-shot Snackbar pattern as ShowOtpFailedRunnable, with the access-code message.
 */
internal class ShowAccessCodeFailedRunnable(fragment: OtpPhoneFragment) : Runnable {
    var _fragment: OtpPhoneFragment? = fragment;
    override fun run() {
        try {
            var _snackBarText = "Please enter valid access code.";
            _fragment?.let {
                Snackbar
                    .make(
                        it.requireView().findViewById<View>(R.id.noaccesslable),
                        _snackBarText,
                        Snackbar.LENGTH_LONG
                    )
                    .show()
            }
            _fragment = null;
        }catch( ex : Exception) {
            ex.printStackTrace()
        }
    }
}
