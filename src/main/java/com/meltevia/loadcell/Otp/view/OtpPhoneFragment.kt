package com.meltevia.loadcell.Otp.view

import android.app.Activity
import android.app.NotificationManager
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.navigation.fragment.NavHostFragment

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltevia.loadcell.Adapter.ViewPagerAdapter
import com.meltevia.loadcell.BuildConfig
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.SharedPreferenceHelper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.timerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

class OtpPhoneFragment : Fragment(), OtpPhoneContract {

    private var submitPhoneNoTimer: CountDownTimer? = null
    var resend_button_flag: FlashLightEnable? = null
    private var timer: Timer? = null
    private var countDownTimer: CountDownTimer? = null
    lateinit var imm: InputMethodManager
    var dots: Array<ImageView?>? = null
    var dotscount: Int = 0
    var imagesList: ArrayList<String> = ArrayList()
    var bannerUp: Boolean = false
    lateinit var sp: SharedPreferenceHelper
    private var setupTimer: CountDownTimer? = null
    private var setupTimerStarted = false
    private var bannerModel = BannerModel()
    private var setupModel = SetupModel()
    private var accessCode: String = ""
    var dateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
    private var acccessCodeFailedTimer: CountDownTimer? = null


    companion object {
        /**
         * Kept in the companion object, so the phone survives fragment recreation and is shared by
         * all instances.
         */
        private var phone: String = ""

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_otp_phone, container, false)
    }

    private fun initVariables() {
        timer = Timer()
        activity!!.window.setBackgroundDrawable(null)
        sp = SharedPreferenceHelper(context!!)
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        setupTimer =
            object : CountDownTimer(sp.getString("current_time")!!.toLong(), sp.getString("interval")!!.toLong()) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        Timber.d("setupTimer - $millisUntilFinished")

                        val currentDate = Date()
                        // Stamps have minute precision, so the measured gap starts from the
                        // stamped minute.
                        val currentTime: String = dateFormat.format(currentDate)
                        val bannerSetupTime =
                            CommonUtil.getTimeDifference(context!!, "banner_timer")
                        val piSetupTime =
                            CommonUtil.getTimeDifference(context!!, "pi_timer")
                        val statusCapture =
                            CommonUtil.getTimeDifference(context!!, "tab_status_timer")
                        val tmCheck =
                            CommonUtil.getTimeDifference(context!!, "tm_timer")
                        // A task runs when it has never run or its interval (ms) has passed
                        if (bannerSetupTime == 0L || bannerSetupTime > 300000) {
                            // The stamp is written before the request so later ticks don't resend
                            // it while it runs; 300000 ms is 5 minutes.
                            sp.addString("banner_timer", currentTime)
                            doAsync {
                                Timber.d("Banner request sent")
                                bannerModel.getBannerList("HOME")
                            }
                        }
                        // Same 5-minute window as the banner, but the check runs on the tick's
                        // thread, not in doAsync.
                        if (piSetupTime == 0L || piSetupTime > 300000) {
                            sp.addString("pi_timer", currentTime)
                            checkforPiUpdate()
                        }
                        // 120000 ms is 2 minutes; statusData is only logged, not sent.
                        if (statusCapture == 0L || statusCapture > 120000) {
                            sp.addString("tab_status_timer", currentTime)
                            doAsync {
                                try {
                                    Timber.d("setupTimer call statuscapture")

                                    val statusData = getBatteryStatus()
                                    Timber.d("battery status :%s", statusData)
                                    setupModel.getStatusCapture()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        if(tmCheck == 0L || tmCheck > 3600000){
                            // The stamp is written before the launch, so a failed launch is not
                            // retried until another hour (3600000 ms) has passed.
                            sp.addString("tm_timer", currentTime)
                            try {
                                sp.addBoolean("pi_idle_check", false)
                                sp.addBoolean("forceClosed", false)
                                // Cancelling setupTimer inside its own onTick means onFinish never
                                // runs, so the repeating cycle stops until something starts the
                                // timer again.
                                if (countDownTimer != null) {
                                    countDownTimer!!.cancel()
                                }
                                setupTimerStarted = false
                                setupTimer?.cancel()
                                MyApplication.getInstance().stopLock(activity)
                                // getLaunchIntentForPackage returns null when that package isn't
                                // installed; the resulting startActivity failure is caught by the
                                // surrounding try.
                                val i = (activity!! as MainActivity).packageManager.getLaunchIntentForPackage("com.teamviewer.host.market")
                                startActivity(i)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Restarting the same timer from onFinish makes it repeat, one cycle every
                // "current_time" ms, with ticks every "interval" ms.
                override fun onFinish() {
                    // The banner is shown only once images have been loaded into imagesList.
                    if (imagesList.size != 0) {
                        setBanner(true)
                    }
                    setupTimerStarted = true
                    setupTimer?.start()
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initVariables()


        if (sp.getBoolean("phone_field")) {
            requireView().findViewById<LinearLayout>(R.id.otp_input).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.otp_phone).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.otp_input).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.otp_phone).visibility = View.GONE
        }

        // Unknown base URLs fall through to the "Dev-Mode" label.
        when (base_url) {
            "https://server-a.example/" -> {
                requireView().findViewById<TextView>(R.id.loadcellStaus).text = "L 1 / A"
            }
            "https://server-b.example/" -> {
                requireView().findViewById<TextView>(R.id.loadcellStaus).text = "L 2 / B"
            }
            "https://server-c.example/" -> {
                requireView().findViewById<TextView>(R.id.loadcellStaus).text = "L 3 / C"
            }
            "https://server-d.example/" -> {
                requireView().findViewById<TextView>(R.id.loadcellStaus).text = "L 4 / D"
            }
            "https://server-e.example/" -> {
                requireView().findViewById<TextView>(R.id.loadcellStaus).text = "L 5 / E"
            }
            else -> {
                requireView().findViewById<TextView>(R.id.loadcellStaus).text = "Dev-Mode"
            }
        }

        checkforPiUpdate()

        // Scoped to the activity, so every fragment of the same activity shares this flag.
        resend_button_flag = ViewModelProvider(activity!!).get(
            FlashLightEnable::class.java
        )


        if ((activity as MainActivity).myApplication.showAppSetting()) {
            requireView().findViewById<LinearLayout>(R.id.appSettings).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.appSettings).visibility = View.GONE
        }
        resend_button_flag?.getIsFlashButtonEnable()
            ?.observe(activity!!, object : Observer<Boolean?> {
                override fun onChanged(flag: Boolean?) {
                    // A true flag disables resend regardless of the Wi-Fi or shared-phone state; a
                    // null value is rejected by the non-null assertion.
                    if (flag!!) {
                        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                            false
                        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).text =
                            "Disabled"
                        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).background =
                            resources.getDrawable(R.drawable.button_border_red, null)
                    } else {
                        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                            true
                        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).text =
                            "Resend"
                        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).background =
                            resources.getDrawable(R.drawable.button_border_green, null)
                    }
                }
            })

        if (!((activity as MainActivity).myApplication.isDeviceLocked(context as Activity))) {
            requireView().findViewById<CircularProgressButton>(R.id.share_wifi).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<CircularProgressButton>(R.id.share_wifi).visibility =
                View.GONE
        }

        if((activity as MainActivity).myApplication.check_tabrfid_is_enabled()){
            requireView().findViewById<CircularProgressButton>(R.id.tabRfid).visibility =
                View.VISIBLE
        }else{
            requireView().findViewById<CircularProgressButton>(R.id.tabRfid).visibility =
                View.GONE
        }

        requireView().findViewById<CircularProgressButton>(R.id.tabRfid).setOnClickListener {
            try{
                activity!!.startLockTask()
                val bundle = Bundle()
                val navController = NavHostFragment.findNavController(this)
                navController.navigate(R.id.rfid_additional, bundle)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        requireView().findViewById<CircularProgressButton>(R.id.share_wifi).setOnClickListener {
            // "wifi_Offline" and "internet_check" are always written together with the same value.
            if (sp.getBoolean("wifi_Offline")) {
                requireView().findViewById<CircularProgressButton>(R.id.share_wifi).background =
                    resources.getDrawable(R.drawable.button_border_green, null)
                requireView().findViewById<CircularProgressButton>(R.id.share_wifi).text = "Wi-Fi"
                sp.addBoolean("wifi_Offline", false)
                sp.addBoolean("internet_check", false)
                // Resend is toggled by Wi-Fi state only when the flag is explicitly false; when it
                // is true the observer keeps resend disabled.
                if (resend_button_flag?.getIsFlashButtonEnable()?.value == false)
                    requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                        true
            } else {
                requireView().findViewById<CircularProgressButton>(R.id.share_wifi).background =
                    resources.getDrawable(R.drawable.button_border_red, null)
                requireView().findViewById<CircularProgressButton>(R.id.share_wifi).text =
                    "Disabled"
                sp.addBoolean("wifi_Offline", true)
                sp.addBoolean("internet_check", true)
                requireView().findViewById<CircularProgressButton>(R.id.share_wifi).isEnabled =
                    true
                if (resend_button_flag?.getIsFlashButtonEnable()?.value == false)
                    requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                        false
            }
        }

        requireView().findViewById<CircularProgressButton>(R.id.resend_access_code)
            .setOnClickListener {
                val bundle = Bundle()
                bundle.putString("phone", getPhone())
                requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).onLoading()
                OtpPhoneModel().resendAccessCode(
                    this,
                    requireView().findViewById(R.id.resend_access_code),
                    requireView().findViewById(R.id.access_code),
                    bundle
                )
            }

        // With "shared_phone" off, resend stays disabled unless the Wi-Fi block below enables it
        // again.
        if (!sp.getBoolean("shared_phone")) {
            if (resend_button_flag?.getIsFlashButtonEnable()?.value == false)
                requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                    false
        } else {
            if (resend_button_flag?.getIsFlashButtonEnable()?.value == false)
                requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                    true
        }

        requireView().findViewById<EditText>(R.id.access_code).showSoftInputOnFocus = true

        // This runs after the shared-phone block, so the stored Wi-Fi state decides resend's final
        // enabled state.
        if (sp.getBoolean("wifi_Offline")) {
            requireView().findViewById<CircularProgressButton>(R.id.share_wifi).background =
                resources.getDrawable(R.drawable.button_border_red, null)
            requireView().findViewById<CircularProgressButton>(R.id.share_wifi).text =
                "Disabled"
            if (resend_button_flag?.getIsFlashButtonEnable()?.value == false)
                requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                    false
        } else {
            requireView().findViewById<CircularProgressButton>(R.id.share_wifi).background =
                resources.getDrawable(R.drawable.button_border_green, null)
            requireView().findViewById<CircularProgressButton>(R.id.share_wifi).text = "Wi-Fi"
            if (resend_button_flag?.getIsFlashButtonEnable()?.value == false)
                requireView().findViewById<CircularProgressButton>(R.id.resend_access_code).isEnabled =
                    true
        }

        requireView().findViewById<EditText>(R.id.access_code).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Action id 6 is EditorInfo.IME_ACTION_DONE.
                return if ((actionId == 6) || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        requireView().findViewById<EditText>(R.id.error_field).text.clear()
                        Timber.d("Keyboard - access code entered")
                        accessCode(requireView().findViewById<EditText>(R.id.access_code).text.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    true
                } else {
                    false
                }
            }
        })


        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo)
            .setOnClickListener {
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).onLoading()
                // The number must have exactly 10 characters; shorter and longer input are both
                // rejected.
                checkValidNumber(requireView().findViewById(R.id.phoneNo), 10, requireView().findViewById(R.id.submitPhoneNo), requireView().findViewById(R.id.error_field))
            }

        requireView().findViewById<EditText>(R.id.phoneNo).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return if ((actionId == 6) || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        Timber.d("Keyboard - %s", requireView().findViewById<EditText>(R.id.phoneNo).text)
                        checkValidNumber(requireView().findViewById(R.id.phoneNo), 10, requireView().findViewById(R.id.submitPhoneNo), requireView().findViewById(R.id.error_field))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    true
                } else {
                    false
                }
            }
        })

        // toggleSoftInput flips the keyboard, so it hides the keyboard if it is already showing.
        imm.toggleSoftInput(1, 0)

        requireView().findViewById<EditText>(R.id.access_code).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(mEdit: Editable) {
                // Any non-empty multiple of 6 submits: 6 or 12 pasted characters are sent, 7 to 11
                // clear the field. Clearing in accessCode fires this again with empty text, which
                // matches neither branch.
                if (mEdit.isNotEmpty() && mEdit.length % 6 == 0) {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    // Waits 1 s before submitting; accessCode moves its view work to the main
                    // thread itself.
                    GlobalScope.launch(Dispatchers.IO) {
                        delay(1000)
                        accessCode(mEdit.toString())
                    }
                } else if (mEdit.length > 6) {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    mEdit.clear()
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Scans for installer files, then either starts a setup version check or restarts the lock,
     * depending on stored and current versions.
     */
    fun checkforPiUpdate() {
        try {
            var isBirdDogPlusAPKFileExists = false
            var isBirdDogAPKFileExists = false
            Timber.d("Request Version Check")
            val lastCheckTime = Date()
            val dateFormat: SimpleDateFormat =
                SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
            val lastCheckDateString: String = dateFormat.format(lastCheckTime)
            val formatter = SimpleDateFormat("yyyyMMdd")
            // Both this and currentDate are today's date, cut to the day by a yyyyMMdd round trip.
            val lastCheckDate = formatter.parse(lastCheckDateString)

            val currentDate: Date = formatter.parse(formatter.format(Date()))

            if (lastCheckDate.before(currentDate)) {
                val directoryPath = "/storage/emulated/0/Android/data/com.medialooks.tinker/files/MediaLooks/BirdDog/"
                val dir = File(directoryPath)
                // A missing folder or a null listing leaves both flags false, and false is stored.
                if (dir.exists()) {
                    val files = dir.listFiles()
                    if (files != null) {
                        for (file in files) {
                            Timber.d("FileName:" + file.name)
                            if (file.name == "BirdDog Plus Setup.apk")
                                isBirdDogPlusAPKFileExists = true
                            if (file.name == "BirdDog Setup.apk")
                                isBirdDogAPKFileExists = true
                        }
                    }
                }

                sp.addBoolean("isBirdDogPlusAPKFileAvailable",isBirdDogPlusAPKFileExists)
                sp.addBoolean("isBirdDogAPKFileAvailable",isBirdDogAPKFileExists)


                // The version check runs on the IO dispatcher; the two views receive its progress
                // text.
                GlobalScope.launch(Dispatchers.IO) {
                    setupModel.checkPiSetupVersion(
                        activity!!,
                        requireView().findViewById(R.id.upgradeText),
                        requireView().findViewById(R.id.percentage)
                    )
                }
            } else {
                // The OS incremental build string and both stored versions must parse as doubles;
                // otherwise the outer catch ends the check silently.
                val currentPiVersion =
                    Build.VERSION.INCREMENTAL;
                val currentApkVersion =
                    BuildConfig.VERSION_NAME.toDouble()
                val lastpiVersion = sp.getString("pi_version")!!
                val lastApkVersion =
                    sp.getString("apk_version")!!
                Timber.d("$currentPiVersion - $lastpiVersion - $currentApkVersion - $lastApkVersion")

            // Without the first installer, a newer app OR a newer OS build triggers the check.
            // With it but without the second, both must be newer; e.g. app 2.1 against stored 2.0
            // with the same build triggers only the first case. With both present, nothing runs.
            if (!sp.getBoolean("isBirdDogPlusAPKFileAvailable")) {
                if (currentApkVersion > lastApkVersion.toDouble() || currentPiVersion.toDouble() > lastpiVersion.toDouble()) {
                    Timber.d("biroplus")
                    GlobalScope.launch(Dispatchers.IO) {
                        setupModel.checkPiSetupVersion(
                            activity!!,
                            requireView().findViewById(R.id.upgradeText),
                            requireView().findViewById(R.id.percentage)
                        )
                    }
                }else{
                    // With no update due, the lock is stopped, its notification cleared, then the
                    // lock is started again through setupModel.
                    MyApplication.getInstance().stopLock(context as Activity)
                    val mNotificationManager =
                        MyApplication.getInstance().applicationContext
                            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(MainActivity.NOTIFICATION_ID)
                    setupModel.startLock()
                }
            }else if (!sp.getBoolean("isBirdDogAPKFileAvailable")) {
                if (currentApkVersion > lastApkVersion.toDouble() && currentPiVersion.toDouble() > lastpiVersion.toDouble()) {
                    GlobalScope.launch(Dispatchers.IO) {
                        setupModel.checkPiSetupVersion(
                            activity!!,
                            requireView().findViewById(R.id.upgradeText),
                            requireView().findViewById(R.id.percentage)
                        )
                    }
                }else{
                    MyApplication.getInstance().stopLock(context as Activity)
                    val mNotificationManager =
                        MyApplication.getInstance().applicationContext
                            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(MainActivity.NOTIFICATION_ID)
                    setupModel.startLock()
                }
            }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkValidNumber(
        phoneNo: EditText,
        numberLength: Int,
        submitPhoneNo: CircularProgressButton,
        errorField: EditText
    ) {
        try {
            // Exact length only; the error text and button revert are posted to the main thread.
            if (phoneNo.text.toString().length == numberLength) {
                accessCode("", phoneNo.text.toString())
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    submitPhoneNo.onRevert()
                    errorField.setText(resources.getString(R.string.phone_error))
                }
                phoneNo.requestFocus()
                imm.toggleSoftInput(1, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Callers pass one of the two: phone submit sends an empty code, code entry sends an empty
     * phone.
     */
    private fun accessCode(accessCode: String, phoneNo: String = "") {
        val bundle = Bundle()

        try {
            // An empty phoneNo keeps the stored phone, which lives in the companion object and is
            // shared by every instance.
            if (phoneNo.isNotEmpty()) {
                setPhone(phoneNo)
            }


            this.accessCode = accessCode
            val otpPhoneModel = OtpPhoneModel()
            // View work is posted to Main because this can be called from an IO coroutine.
            GlobalScope.launch(Dispatchers.Main) {
                requireView().findViewById<EditText>(R.id.error_field).text.clear()
                requireView().findViewById<EditText>(R.id.access_code).text.clear()
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo)
                    .onLoading()
                otpPhoneModel.loginUser(
                    this@OtpPhoneFragment,
                    phoneNo,
                    requireView().findViewById(R.id.error_field),
                    accessCode,
                    requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the stored phone is reset and focus goes back to the phone field.
            setPhone("")
            bundle.putString("phone", getPhone())
            Timber.d("exception %s", e.localizedMessage)
            requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
            imm.toggleSoftInput(1, 0)
            requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).onRevert()
        }
    }

    override fun onLoginSuccess(user: LoginModel, accessCode: String) {
        try {
            Timber.d("Access Code accepted")
            setPhone(getPhone())
            sp.addString("phone_login", getPhone())
            sp.addString("user_phone", getPhone())

            var onesignalID: String
            val ref = activity!!.applicationContext
            val myApplication = ref as MyApplication
            onesignalID = myApplication.getString("oneSignalToken")

            GlobalScope.launch(Dispatchers.Main) {
                // The settings steps run in this order on the main thread, before handing the user
                // to the activity.
                val settings = Settings(activity!!) { requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).onLoading() }
                settings.getSettings().invoke()
                settings.setUserDefaultCalibration()
                settings.getServerParams()
                settings.setWidgets(bannerUp, true)
                settings.setSetting()
                (activity as MainActivity).getSettings(user.user, onesignalID, "", "submitPhoneNo")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Rethrown after logging, so the caller still sees the failure.
            throw e
        }
    }

    internal fun setPhone(phone: String?) {
        Timber.d("phone otp $phone")
        // A null phone is rejected here.
        OtpPhoneFragment.phone = phone!!
    }

    fun setErrorState(
        pharmacy_error: String,
        pharmacy_code_error: String,
        theme_color: String,
        submitPhoneNo: Button
    ) {
        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).onRevert()
        try {
            // Only error code "2" changes the button and error text; other codes only revert the
            // button.
            if (pharmacy_error == "2") {
                submitPhoneNo.text = "Verify"
                submitPhoneNo.background = resources.getDrawable(R.drawable.button_border_black, null)
                requireView().findViewById<TextView>(R.id.error_field).text =
                    makeError(pharmacy_code_error)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            requireView().findViewById<TextView>(R.id.error_field).text =
                makeError(resources.getString(R.string.show_error))
        }
    }

    fun AccessCodeError(error: String, theme_color: String, rootView: Button) {
        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).onRevert()
        showAccessCodeFailed(
            requireView().findViewById<Button>(R.id.submitPhoneNo),
            requireView().findViewById<TextView>(R.id.error_field),
            error,
            requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo),
            requireView().findViewById<EditText>(R.id.phoneNo),
            requireView().findViewById<EditText>(R.id.access_code),
            theme_color
        )
        (activity as MainActivity).showError()
    }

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
            // Cancels any earlier reset countdown so only one runs at a time.
            acccessCodeFailedTimer?.cancel()
            submitButton.background = resources.getDrawable(R.drawable.message_color, null)
            pharmacy.text = "AccessCode doesn't match the phone number"
            comp.setEnabled(false)
            // The fixed message set above is what gets compared; the countdown starts unless it
            // equals the accesscode_error string.
            if (pharmacy.text == resources.getString(R.string.accesscode_error)) {
                Timber.d("just wait")
            } else {
                // Counts down a minute, then resets the phone and access code inputs
                acccessCodeFailedTimer = object : CountDownTimer(60000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // For example, 45000 ms left shows "Resetting in 00: 45".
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
                        imm.toggleSoftInput(1, 0)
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
                        // After the reset, countDownTimer is started again.
                        countDownTimer?.start()
                        (activity!! as MainActivity).hideError()
                    }
                }
                acccessCodeFailedTimer?.start()
            }
        }
    }

    private var data: MutableLiveData<String> = MutableLiveData<String>()

    /**
     * Exposes the data read-only; only setData writes it.
     */
    fun getData(): LiveData<String> {
        return data
    }

    fun setData(data: String?) {
        this.data.value = data
    }

    fun getPhone(): String {
        return phone
    }

    override fun accessCodeSuccess(accessCodeModel: AccessCodeModel, accessCode: String) {
        accessCodeModel.onSuccess(null, resources)
    }

    override fun accessCodeFailed(accessCodeModel: AccessCodeModel) {
        (activity as MainActivity).myApplication.setErrorFlag()

        try {
            doAsync {
                Timber.d("accessCode call error_logs")

                activity!!.runOnUiThread {
                    // Recorded on the UI thread; the error body becomes the exception message.
                    FirebaseCrashlytics.getInstance().recordException(Exception(accessCodeModel.getErrorBody()))
                }

                // This is the fragment's last submitted access code, not a parameter.
                if(!accessCode.isEmpty())
                    KLogger.d(accessCode)

                if(accessCodeModel.getErrorBody().isNotEmpty())
                    KLogger.d(accessCodeModel.getErrorBody())
            }
            var errorString = accessCodeModel.getError()
            try {
                var response = accessCodeModel.getError()
                // Reshapes the error for JSONObject: {errors:{"message":"Bad"}} becomes
                // {"message":"Bad"}.
                response = response.replace("errors:{", "")
                response = response.replace("}}", "}")
                Timber.d("Response %s", response)
                val jsonObj = JSONObject(response)
                Timber.d("access code %s", jsonObj)
                errorString = jsonObj.getString("message")!!
                // The field is cleared 2 s later on the main looper, only when the message was
                // parsed.
                Timer().apply {
                    schedule(timerTask {
                        Handler(Looper.getMainLooper()).post() {
                            requireView().findViewById<EditText>(R.id.access_code).text.clear()
                        }
                    }, 2000L)
                }
            } catch (e: Exception) {

                // Any parse failure, including a missing "message", falls back to this text.
                errorString = "Retry with different access code."
                Timber.d("auth exception $errorString")
            }
            AccessCodeError(errorString, colors["button"].toString(), requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo))
        } catch (e: Exception) {
            Timber.d("access code error  %s", accessCodeModel.getError())
            e.printStackTrace()
        }
    }

    override fun onLoginFailure(loginModel: LoginModel) {
        (activity as MainActivity).myApplication.setErrorFlag()
        try {
            activity!!.runOnUiThread {
                FirebaseCrashlytics.getInstance().recordException(Exception(loginModel.getErrorBody()))
            }
            setErrorState(
                loginModel.error,
                loginModel.pharmacy_code_error,
                colors["button"].toString(),
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun apiError(apiKey: String?) {
        (activity as MainActivity).myApplication.setErrorFlag()
        requireView().findViewById<EditText>(R.id.phoneNo).text.clear()
        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).onRevert()
        CommonUtil.toastMessage(activity as Activity, "API ERROR")


        Timber.d("apiError $apiKey")

        // Only the UE and US keys open the settings screen; other keys just show the toast.
        if (apiKey == ApiKeys.UE || apiKey == ApiKeys.US) {
            val i = Intent(context, OtpSettingsActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("id", apiKey)
            }
            startActivity(i)
            activity!!.overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        }
    }

    override fun onStop() {
        // Only countDownTimer is cancelled here; setupTimer and the banner timer keep running.
        countDownTimer?.cancel()
        super.onStop()
    }

    /**
     * Posted to the main looper because callers run on timer threads.
     */
    fun setBanner(showBanner : Boolean) {
        Handler(Looper.getMainLooper()).post {
            try{
                if(showBanner) {
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility =
                        View.VISIBLE
                    // A cancelled Timer can't take new tasks, so a fresh one replaces it.
                    if (timer != null)
                        timer!!.cancel()
                    timer = Timer()
                    bannerUp = true
                    imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                    // The adapter is dropped before the dots and adapter are rebuilt.
                    requireView().findViewById<ViewPager>(R.id.banner_vp).adapter = null
                    val viewPagerAdapter = ViewPagerAdapter(context!!)
                    viewPagerAdapter.setImages(imagesList)
                    dotscount = viewPagerAdapter.count
                    dots = arrayOfNulls(dotscount)
                    requireView().findViewById<LinearLayout>(R.id.SliderDots)
                        .removeAllViews()
                    for(rec in 0 until dotscount){
                        dots!![rec] = ImageView(context!!)
                        dots!![rec]?.setImageDrawable(
                            ContextCompat.getDrawable(
                                context!!,
                                R.drawable.nonactive_dot
                            )
                        )
                        val  params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        params.setMargins(8,0,8,0)
                        requireView().findViewById<LinearLayout>(R.id.SliderDots).addView(dots!![rec], params)
                    }
                    // Needs at least one image; the only caller shown checks imagesList is
                    // non-empty.
                    dots!![0]?.setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!,
                            R.drawable.active_dot
                        )
                    )
                    requireView().findViewById<ViewPager>(R.id.banner_vp).addOnPageChangeListener(object :
                        ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}


                        override fun onPageSelected(position: Int) {
                            for(i in 0 until dotscount){
                                dots!![i]?.setImageDrawable(
                                    ContextCompat.getDrawable(context!!, R.drawable.nonactive_dot)
                                )
                            }
                            dots!![position]?.setImageDrawable(
                                ContextCompat.getDrawable(context!!, R.drawable.active_dot)
                            )
                        }


                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                    requireView().findViewById<ViewPager>(R.id.banner_vp).adapter = viewPagerAdapter
                    try {
                        // The first advance comes after 1 s, then one every 5 s.
                        timer?.scheduleAtFixedRate(MyTimerTask(), 1000, 5000)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }else{
                    bannerUp = false
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility =
                        View.VISIBLE
                    // Notifies, then detaches the adapter, so the pager is empty until the banner
                    // is shown again.
                    requireView().findViewById<ViewPager>(R.id.banner_vp).adapter?.notifyDataSetChanged()
                    requireView().findViewById<ViewPager>(R.id.banner_vp).adapter = null
                    requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
                    imm.toggleSoftInput(1, 0)
                    if (timer != null)
                        timer!!.cancel()
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Advances the banner one page and wraps from the last to the first; with 3 pages: 0, 1, 2, 0.
     */
    inner class MyTimerTask : TimerTask() {

        override fun run() {
            Handler(Looper.getMainLooper()).post {
                val viewPager: ViewPager = requireView().findViewById(R.id.banner_vp)
                if (viewPager.currentItem != dotscount - 1) {

                    requireView().findViewById<ViewPager>(R.id.banner_vp).currentItem =
                        requireView().findViewById<ViewPager>(R.id.banner_vp).currentItem + 1
                } else
                    requireView().findViewById<ViewPager>(R.id.banner_vp).currentItem = 0
            }
        }
    }
}
