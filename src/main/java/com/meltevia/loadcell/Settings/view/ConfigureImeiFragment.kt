/*
 * Lets the user type a machine IMEI and then looks for that machine on the local network. It scans
 * the phone's subnet for hosts with TCP port 5000 open and asks each one for its IMEI over HTTP.
 * An idle countdown sends the user back to SetupFragment when it runs out; taps and typing restart
 * it, but only while the "start_imei_timer" preference is set. Pressing connect cancels that
 * countdown, starts a search timer that animates dots, and runs the scan on a background thread. A
 * match saves the machine's host, URL and IMEI to shared preferences, and connected() shows the
 * outcome on the main thread.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

class ConfigureImeiFragment : BaseFragment() {
    private var countDownTimer: CountDownTimer? = null
    private var searchTimer: CountDownTimer? = null
    /**
     * Length of the idle countdown in milliseconds (60 s), ticking once per second.
     */
    private var timerTime = 60000L
    private lateinit var sp: SharedPreferenceHelper
    /**
     * Shared between the background scan and the search timer's onFinish; the scan resets it to
     * false at its start.
     */
    private var exist = false
    /**
     * The upper-cased text from the input field, compared against the IMEI each machine reports.
     */
    var imei = ""

    override fun setLayoutId(): Int {
        return R.layout.fragment_config_imei
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Configure IMEI"

        EventLogger.addEvent(context!!, Event.CONFIGURE_IMEI_PAGE_LOADED, HashMap())
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            openSetupFragment()
        }

        hideNavigation()
        // Only built here; the call to startTimer at the end of initVariables starts it, if the
        // preference allows.
        countDownTimer = object : CountDownTimer(timerTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, zero-padded; e.g. 45300 ms gives "45" and shows "00:45 sec
                // left", and a full 60000 ms shows "00:60".
                var strSec: String = java.lang.String.format("%02d", millisUntilFinished / 1000)

                if (requireView()?.findViewById<TextView>(R.id.imei_timer) != null) {
                    requireView().findViewById<TextView>(R.id.imei_timer).text =
                        "00:" + strSec + " sec left"
                }
            }

            override fun onFinish() {
                // Clears the stored agent phone before leaving because the user was idle too long.
                sp.addString("refill_agent_phone", "")
                openSetupFragment()
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.configure_imei_layout).setOnClickListener {
            startTimer()
        }
        requireView().findViewById<TextView>(R.id.tv_configure_imei).text = ""
        requireView().findViewById<RelativeLayout>(R.id.configure_imei_layout_parent).setOnClickListener {
            startTimer()
        }
        requireView().findViewById<EditText>(R.id.et_imei).requestFocus()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        requireView().findViewById<EditText>(R.id.et_imei).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every keystroke restarts the idle countdown from its full length.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                startTimer()
            }

        })



        requireView().findViewById<CircularProgressButton>(R.id.connect_imei).setOnClickListener {
            // Inputs shorter than 6 characters are ignored, and nothing happens on the click.
            if (requireView().findViewById<EditText>(R.id.et_imei).text.length >= 6) {
                // The button stays disabled until connected() re-enables it, so a second scan
                // cannot start while one is running.
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).isEnabled =
                    false
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).setTextColor(
                    resources.getColor(
                        R.color.white, null
                    )
                )
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).background =
                    resources.getDrawable(R.drawable.button_border_grey, null)
                // Stops the idle countdown so it cannot leave the page in the middle of a search.
                countDownTimer?.cancel()
                imei = requireView().findViewById<EditText>(R.id.et_imei).text.toString()
                    .toUpperCase()
                var count = 0;
                // Gives a fallback of at most 60 s. onTick cycles count 0→1→2→0 so the text shows
                // ".", "..", "..." in turn, and onFinish reports from whatever exist holds by
                // then.
                searchTimer = object : CountDownTimer(60000, 1000) {
                    override fun onFinish() {
                        if (exist) {
                            connected(true)
                        } else {
                            connected(false)
                        }
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        if (count == 0) {
                            requireView().findViewById<TextView>(R.id.tv_configure_imei).text =
                                "Searching for machine " + imei + "\n."
                            count = 1
                        } else if (count == 1) {
                            requireView().findViewById<TextView>(R.id.tv_configure_imei).text =
                                "Searching for machine " + imei + "\n.."
                            count = 2
                        } else if (count == 2) {
                            requireView().findViewById<TextView>(R.id.tv_configure_imei).text =
                                "Searching for machine " + imei + "\n..."
                            count = 0
                        }
                    }
                }.start()
                // The socket connects and the blocking OkHttp calls run off the main thread so the
                // UI keeps drawing.
                doAsync {
                    startCheckIp()
                }
            }
        }
        startTimer()
    }

    private fun openSetupFragment() {
        // Both timers are cancelled first so neither one fires after the fragment has been
        // replaced.
        countDownTimer?.cancel()
        searchTimer?.cancel()
        hideNavigation()
        (activity!! as MainActivity).fragmentReplace(SetupFragment())
    }

    private fun startTimer() {
        if (sp.getBoolean("start_imei_timer")) {
            Timber.d("started config imei timer")
            // Cancel followed by start restarts the countdown at the full timerTime rather than
            // resuming it.
            countDownTimer?.cancel()
            countDownTimer?.start()
        }

    }

    fun startCheckIp() {

        val ip = getIp()

        // Splits the dotted address; dropLastWhile removes trailing empty pieces left by the
        // split.
        val octets = ip.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val iptoCheck = octets[0] + "." + octets[1] + "." + octets[2] + "."
        getMachineIp(iptoCheck)
    }

    private fun isWifiConnected(): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetworkInfo
        // No active network counts as not connected over Wi-Fi.
        return if (activeNetwork != null) {
            activeNetwork.isConnectedOrConnecting && activeNetwork.type == ConnectivityManager.TYPE_WIFI
        } else {
            false
        }
    }

    private fun getIp(): String {
        lateinit var ip: String
        // On Wi-Fi the phone's own address comes from WifiManager in dotted form; otherwise a
        // fixed address is used, and only its first three octets matter.
        if (isWifiConnected()) {
            val wm = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            ip = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)
        } else {
            ip = "192.168.43.1"
        }

        return ip
    }

    private fun getMachineIp(ip: String) {
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()

        // Cleared so a match from an earlier search does not carry over.
        exist = false
        var openHosts = mutableListOf<Int>()
        // Probe every host of the subnet for an open port 5000
        for (i in 0..255) {
            try {
                val s = Socket()
                Timber.d("ip to search $ip$i")
                // Each connect waits at most 50 ms, so a sweep where no host answers takes about
                // 256 × 50 ms ≈ 12.8 s. A refused or timed-out host throws, and the empty catch
                // skips it.
                s.connect(
                    InetSocketAddress(ip + i, 5000),
                    50
                )
                Timber.d("$ip$i open")
                openHosts.add(i)
                s.close()

            } catch (e: Exception) {

            }
        }
        if (openHosts.size != 0) {
            for (i in openHosts.indices) {
                try {
                    // Only hosts that accepted the TCP connection are queried; the IMEI is read
                    // from the "data" object of the JSON reply.
                    val url = "http://$ip${openHosts[i]}:5000/pingIMEI"
                    val request = okhttp3.Request.Builder()
                        .url(url).get().build()
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        val res = JSONObject(response?.body()?.string())
                        var machineImei = res.getJSONObject("data").optString("imei", "")

                        // The comparison is exact and case-sensitive, which is why the input was
                        // upper-cased first.
                        if (machineImei == imei) {
                            // Stores the bare host for display in connected() and the base URL,
                            // e.g. prefix + "7" + ":5000", for later requests.
                            sp.addString("pi_ip_address", "$ip${openHosts[i]}")
                            sp.addString("PI_URL", "http://$ip" + openHosts[i] + ":5000")
                            sp.addString("imei", "$imei")
                            exist = true
                            // The loop stops at the first host whose IMEI matches.
                            break
                        }
                    }
                } catch (e: Exception) {
                    // A failing host reports failure to the UI, but the loop still goes on to the
                    // remaining hosts.
                    connected(false)
                }
            }
        } else {
            connected(false)

        }
        // The final result after all hosts are checked; this call overrides any earlier failure
        // message from the loop.
        if (exist) {
            connected(true)
        } else {
            connected(false)

        }
        // Stops the dot animation so its onFinish does not report a second time.
        searchTimer?.cancel()
    }

    /**
     * Called from the background scan and from the search timer. It posts its work to the UI
     * thread, re-enables the button and restarts the idle countdown. On success it clears the
     * input and shows the saved IP. Both outcomes end with black text on a green border.
     */
    fun connected(status: Boolean) {
        // If the fragment is no longer attached, activity is null and nothing runs.
        activity?.runOnUiThread {
            searchTimer?.cancel()
            startTimer()
            requireView().findViewById<CircularProgressButton>(R.id.connect_imei).isEnabled = true
            if (status) {
                requireView().findViewById<EditText>(R.id.et_imei).setText("")
                requireView().findViewById<TextView>(R.id.tv_configure_imei).text =
                    "Successfully connected to " + imei + "\n" +
                            " IP:" + sp.getString("pi_ip_address")
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).setTextColor(
                    resources.getColor(
                        R.color.black,
                        null
                    )
                )
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).background =
                    resources.getDrawable(R.drawable.button_border_green, null)
            } else {
                requireView().findViewById<TextView>(R.id.tv_configure_imei).text =
                    "Unable to " + "connect to $imei\n" + "Try Again"
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).setTextColor(
                    resources.getColor(
                        R.color.black,
                        null
                    )
                )
                requireView().findViewById<CircularProgressButton>(R.id.connect_imei).background =
                    resources.getDrawable(R.drawable.button_border_green, null)
            }
        }
    }

    /**
     * Sets sticky immersive mode, hiding the status and navigation bars; the layout flags keep
     * content from shifting when the bars reappear.
     */
    private fun hideNavigation() {
        val decorView = activity!!.window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        decorView.systemUiVisibility = uiOptions
    }

}
