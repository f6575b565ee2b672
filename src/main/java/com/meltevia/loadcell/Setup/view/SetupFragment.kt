/*
 * Drives the startup screen that links the app to a machine on the local network and then hands
 * off to phone verification. initVariables builds the preferences helper and both models, then
 * calls connect, which waits on the UI thread and runs connectToMachine on a background thread;
 * with no stored IMEI it opens ConfigureImeiFragment instead. A successful ping schedules
 * getMachineId, and updateMachineId stores vendor and camera data from a matching reply, reports
 * the app version and opens OtpPhoneFragment. Failures mostly show the activity's shared error
 * panel, whose try-again button restarts connect. The timer field holds the pending countdown so
 * onDestroyView can cancel it.
 */
package com.meltevia.loadcell.Setup.view

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import timber.log.Timber

/**
 * Answers the SetupPresenter and AppCheckPresenter callbacks itself; only updateMachineId and
 * handleNetworkError do any work, and the remaining overrides are empty.
 */
class SetupFragment : BaseFragment(), SetupPresenter, AppCheckPresenter {
    internal lateinit var setupModel: SetupModel
    internal lateinit var appCheckModel: AppCheckModel
    lateinit var sp: SharedPreferenceHelper
    /**
     * Tap count inside the current 3 s window; for example, a first tap at 0 s resets it to 0, and
     * taps at 0.5, 1, 1.5 and 2 s raise it to 4, which opens settings.
     */
    private var debugclicks = 0
    /**
     * Time of the tap that opened the current window; 0 means no window has started yet.
     */
    private var startMillis = 0L
    /**
     * One client is shared by every ping, and the 5 s limits bound each blocking execute call so a
     * silent host fails instead of hanging the background thread.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    internal var errorTimer: CountDownTimer? = null
    /**
     * Only the latest countdown is kept here, because each new assignment replaces the reference
     * that onDestroyView cancels.
     */
    private var timer: CountDownTimer? = null

    /**
     * No view presenter is used; both models are given this fragment directly as their presenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_setup
    }

    override fun initVariables(view: View) {
        // Immersive sticky mode hides the status and navigation bars, and they return only briefly
        // after a swipe.
        activity?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE
        // Preferences file that supplies imei and pi_ip_address and receives vendor_phone,
        // camera_ip and camera_url.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        setupModel = SetupModel(view.context, this)
        appCheckModel = AppCheckModel(view.context, this)
        this.view!!.findViewById<TextView>(R.id.setup_msg).text =
            resources.getString(R.string.setup_msg)
        // Four more taps within 3 seconds of the first one open the settings screen
        this.view!!.findViewById<TextView>(R.id.setup_msg).setOnClickListener {
            val time = System.currentTimeMillis()
            if (startMillis == 0L || time - startMillis > 3000) {
                startMillis = time
                debugclicks = 0
            } else
                debugclicks++
            if (debugclicks == 4)
                (activity!! as MainActivity).openSetting()
        }
        sp.addBoolean("start_imei_timer", false)
        // Runs last because the callbacks that connect eventually triggers depend on the models
        // created above.
        connect()
    }

    /**
     * Blocking network call, so it must run off the main thread; connect invokes it inside
     * doAsync. A non-2xx status and any exception, including a timeout, both end in
     * machineUnreachable.
     */
    internal fun connectToMachine() {
        try {
            val url = "http://" + sp.getString("pi_ip_address") + ":5000/pingIMEI"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val response = client.newCall(request).execute()
            // Only the status code is needed, so the body is released straight away; isSuccessful
            // reads the code already stored on the Response object.
            response.close()
            if (response.isSuccessful) {
                activity?.runOnUiThread {
                    (activity!! as MainActivity).hideError()
                    val setupMsg = getView()!!.findViewById<TextView>(R.id.setup_msg)
                    setupMsg.text = "Connected to machine - ${sp.getString("imei")}"
                    // Keeps the "Connected" message visible for 2 s; because the timer is created
                    // on the UI thread, onFinish also runs there and calls getMachineId from the
                    // main thread.
                    timer = object : CountDownTimer(2000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            getMachineId()
                        }
                    }.start()
                }
            } else {
                machineUnreachable()
            }
        } catch (e: Exception) {
            machineUnreachable()
        }
    }

    /**
     * Fills the shared error panel with the stored IMEI, clears the second line, hides the
     * countdown and sets the failure image; try-again hides the panel and restarts the whole
     * sequence through connect.
     */
    private fun machineUnreachable() {
        activity?.runOnUiThread {
            activity?.runOnUiThread {
                (activity!! as MainActivity).showError()
                activity?.apply {
                    findViewById<TextView>(R.id.error_text1)?.text =
                        "Unable to connect to ${sp.getString("imei")}"
                }
                activity?.apply {
                    findViewById<TextView>(R.id.error_text2)?.text = ""
                }
                activity?.apply {
                    findViewById<TextView>(R.id.error_timer)?.visibility = View.INVISIBLE
                }
                activity?.apply {
                    findViewById<ImageView>(R.id.error_img)?.background =
                        resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
                activity?.apply {
                    findViewById<Button>(R.id.error_tryagain)?.setOnClickListener {
                        (activity!! as MainActivity).hideError()
                        connect()
                    }
                }
            }
        }
    }

    /**
     * Posts to the UI thread because it edits views and can be reached from background threads,
     * for example through the try-again handlers.
     */
    internal fun connect() {
        activity?.runOnUiThread {
            // A stored IMEI means a machine can be pinged; otherwise the user is sent to configure
            // one.
            if (sp.getString("imei") != "") {
                (activity!! as MainActivity).hideError()
                val setupMsg = getView()!!.findViewById<TextView>(R.id.setup_msg)
                setupMsg.text = "Connecting to ${sp.getString("imei")}"
                timer = object : CountDownTimer(2000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        doAsync {
                            connectToMachine()
                        }
                    }
                }.start()
            } else {
                (activity!! as MainActivity).hideError()
                val setupMsg = getView()!!.findViewById<TextView>(R.id.setup_msg)
                setupMsg.text = "Please configure IMEI"
                // Shows "Please configure IMEI" for 3 s before swapping in ConfigureImeiFragment.
                timer = object : CountDownTimer(3000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        (activity!! as MainActivity).hideError()
                        (activity!! as MainActivity).fragmentReplace(ConfigureImeiFragment())
                    }
                }.start()
            }
        }
    }

    private fun startCheckIp() {
        val ip: String = getIp()
        val parts = ip.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val iptoCheck = parts[0] + "." + parts[1] + "." + parts[2] + "."
        getMachineIp(iptoCheck)
    }

    internal fun getMachineId() {
        // activity!! throws if the fragment is detached when this runs; onDestroyView cancels the
        // 2 s timer that calls it.
        activity!!.runOnUiThread {
            (activity!! as MainActivity).hideError()
            val setupMsg = getView()!!.findViewById<TextView>(R.id.setup_msg)
            setupMsg?.text = "Configuring Machine"
        }
        // setupModel was built with this fragment as its presenter, so its answer returns through
        // this fragment's overrides.
        setupModel.getMachineId()
    }

    private fun isWifiConnected(): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // True only when the active network is Wi-Fi and is connected or connecting; mobile data
        // or no network gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting && activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    private fun getIp(): String {
        var ip: String

        if (isWifiConnected()) {
            val wm = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wm.connectionInfo
            // formatIpAddress turns the integer address from WifiInfo into dotted text.
            ip = Formatter.formatIpAddress(wifiInfo.ipAddress)
        } else {
            // Without Wi-Fi, a fixed address is returned instead of reading an interface.
            ip = "192.168.43.1"
        }
        return ip
    }

    // Scans the subnet for hosts listening on port 5000, then keeps the first one answering /ping
    private fun getMachineIp(ip: String) {
        var isFound = false
        val ipList = ArrayList<Int>()
        // Covers last octets 0 to 255, so with the 50 ms limit a subnet of silent hosts takes
        // about 256 × 50 ms ≈ 12.8 s.
        for (i in 0..255) {
            try {
                val sock = Socket()
                val timeoutMs = 50
                val sockaddr = InetSocketAddress(ip + i, 5000)
                Timber.d("ip to search $ip$i")
                sock.connect(sockaddr, timeoutMs)
                // Only hosts that accepted a TCP connection on port 5000 move on to the HTTP
                // check.
                ipList.add(i)
                sock.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Tries open hosts in ascending order, and the first one whose /ping succeeds is saved
        // both as a bare address and as a base URL.
        for (i in ipList) {
            try {
                val url = "http://" + ip + i + ":5000/ping"
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                response.close()
                if (response.isSuccessful) {
                    sp.addString("pi_ip_address", ip + i.toString())
                    sp.addString("PI_URL", "http://" + ip + i + ":5000")
                    isFound = true
                    break
                }
            } catch (e: Exception) {

            }
        }
        // With no responder, the same error panel as machineUnreachable is shown.
        if (!isFound) {
            activity?.runOnUiThread {
                (activity!! as MainActivity).showError()
                activity?.apply {
                    findViewById<TextView>(R.id.error_text1)?.text =
                        "Unable to connect to ${sp.getString("imei")}"
                }
                activity?.apply {
                    findViewById<TextView>(R.id.error_text2)?.text = ""
                }
                activity?.apply {
                    findViewById<TextView>(R.id.error_timer)?.visibility = View.INVISIBLE
                }
                activity?.apply {
                    findViewById<ImageView>(R.id.error_img)?.background =
                        resources.getDrawable(R.drawable.empty_verification_failed, null)
                }
                activity?.apply {
                    findViewById<Button>(R.id.error_tryagain)?.setOnClickListener {
                        (activity!! as MainActivity).hideError()
                        connect()
                    }
                }
            }
        } else
            getMachineId()
    }

    /**
     * Requires valid JSON whose IMEI equals the stored imei and that includes vendor_phone; a
     * mismatch, a missing field or a parse error all lead to machineUnreachable.
     */
    override fun updateMachineId(res: Any) {
        Timber.d("updateMachineId res: " + res.toString())
        try {
            val response = JSONObject(res.toString())
            if (response.has("IMEI") && response.getString("IMEI") == sp.getString("imei")) {
                if (response.has("vendor_phone")) {
                    val imei = response.getString("IMEI")
                    val vendor_mobile = response.getString("vendor_phone")
                    sp.addString("vendor_phone", vendor_mobile!!)
                    val cameraIp = response.optString("camera_ip")
                    if (cameraIp.length > 1){
                        sp.addString("camera_ip", cameraIp)
                        sp.addString("camera_url", "http://" + cameraIp + ":8100")
                    }
                    // The version report runs in the background, and updateSetAppVersion and
                    // handleSetAppVersion are empty, so nothing here reacts to its outcome.
                    doAsync {
                        appCheckModel.setAppVersion(
                            imei,
                            AppUtility.getApplicationVersion(context!!).toString()
                        )
                    }
                    // Navigation goes ahead without waiting for the version report to finish.
                    activity!!.runOnUiThread {
                        (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                    }
                } else {
                    machineUnreachable()
                }
            } else {
                machineUnreachable()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            machineUnreachable()
        }

    }

    // A timer left running would reach for the activity after this screen is replaced.
    override fun onDestroyView() {
        // Cancelled before super so a pending onFinish cannot reach for views or the activity
        // after they are gone.
        timer?.cancel()
        super.onDestroyView()
    }

    /**
     * This and the other empty overrides below satisfy the presenter interfaces; this screen does
     * nothing for those events.
     */
    override fun updateStatusCapture() {

    }

    override fun updateSetAppVersion(res: String?) {

    }

    override fun handleSetAppVersion(s: String) {

    }

    /**
     * Shows the model's error text and makes try-again visible; unlike the other error paths,
     * try-again replaces this screen with a new SetupFragment, so initVariables runs again from
     * the start.
     */
    override fun handleNetworkError(err: String?) {
        activity!!.runOnUiThread {
            (activity!! as MainActivity).showError()
            activity?.apply {
                findViewById<TextView>(R.id.error_text1)?.text = err
            }
            activity?.apply {
                findViewById<TextView>(R.id.error_text2)?.text = ""
            }
            activity?.apply {
                findViewById<TextView>(R.id.error_timer)?.visibility = View.INVISIBLE
            }
            activity?.apply {
                findViewById<Button>(R.id.error_tryagain)?.visibility = View.VISIBLE
            }
            activity?.apply {
                findViewById<ImageView>(R.id.error_img)?.background =
                    resources.getDrawable(R.drawable.empty_verification_failed, null)
            }
            activity?.apply {
                findViewById<Button>(R.id.error_tryagain)?.setOnClickListener {
                    activity!!.runOnUiThread {
                        (activity!! as MainActivity).fragmentReplace(SetupFragment())
                        (activity!! as MainActivity).hideError()
                    }
                }
            }
        }
    }

    /**
     * Progress indication is not shown on this screen.
     */
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateCameraPiVerCheck(res: String?) {
    }

    override fun handleCameraPiVerCheckError() {
    }

    override fun updateGetImageUrlListResponse(res: String?) {
    }

    override fun updateStopCam() {
    }

    override fun updatePiVerCheck(res: String?) {

    }

    override fun handlePiVerCheckError() {

    }

    override fun handleGetImageUrlListError() {

    }

    override fun updateGetCameraIp(res: String?) {

    }

    override fun handleGetCameraIpError() {

    }

    /**
     * Upgrade events are ignored here as well.
     */
    override fun updateAppUpgrade(res: String?) {
    }

    override fun handleAppUpgrade(s: String) {

    }
}
