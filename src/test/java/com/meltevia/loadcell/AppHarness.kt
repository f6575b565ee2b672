package com.meltevia.loadcell

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.standin.MachineStandIn
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration

/**
 * Runs MainActivity under Robolectric against the machine stand-in, with the main looper kept
 * going in real time, as the device would.
 */
open class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val sp: SharedPreferenceHelper get() = SharedPreferenceHelper("Load_cell_data", RuntimeEnvironment.getApplication())

    /** The device is on Wi-Fi with this address; the machine is found in its /24. */
    fun onWifi(address: String = "127.0.0.9") {
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(address))
        shadowOf(wifi).setConnectionInfo(info)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Starts the stand-in and the app; with an IMEI, the app knows its machine's address. */
    fun launch(imei: String? = MachineStandIn.state.imei) {
        MachineStandIn.start()
        MachineStandIn.reset()
        onWifi()
        if (imei != null) {
            val host = System.getProperty("standin.host", "127.0.0.1")
            sp.addString("imei", imei)
            sp.addString("pi_ip_address", host)
            sp.addString("PI_URL", "http://$host:5000")
        }
        // the device would install the providers the libraries declare; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.meltevia.loadcell.com.squareup.picasso")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // the app's crash handler ends the process: say first what crashed
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("CRASH in ${thread.name}")
            e.printStackTrace()
            crashHandler?.uncaughtException(thread, e)
        }
    }

    /** Lets the app run for the given time: background threads go on, the main looper keeps up. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()
    }

    /** Runs the app until the condition holds; false when it did not within the time. */
    fun waitFor(millis: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            step()
        }
        return condition()
    }

    private fun step() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** runs the app's clock on by the given seconds at once, firing what falls due */
    fun clockOn(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    inline fun <reified T : Fragment> waitForScreen(millis: Long = 20000): T {
        check(waitFor(millis) { screen() is T }) { "screen is ${screen()?.javaClass?.simpleName}, not ${T::class.simpleName}: ${texts()}" }
        return screen() as T
    }

    /** The texts of every shown TextView (buttons and fields included), in layout order. */
    fun texts(root: View = activity.window.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitForText(text: String, millis: Long = 20000) =
        check(waitFor(millis) { shows(text) }) { "\"$text\" not shown on ${screen()?.javaClass?.simpleName}: ${texts()}" }

    /** From the phone screen, an MPIN user of the stand-in's data logs in and reaches the product list. */
    fun loginWithMpin(phone: String = "9876543210", mpin: String = "1234") {
        waitForScreen<OtpPhoneFragment>(30000)
        type(R.id.phoneNo, phone)
        click(R.id.submitPhoneNo)
        waitForScreen<MpinFragment>()
        type(R.id.mpin, mpin)
        waitForScreen<ProductListFragment>()
    }

    fun view(id: Int): View = activity.findViewById(id)

    fun click(id: Int) {
        view(id).performClick()
        step()
    }

    fun type(id: Int, text: String) {
        (view(id) as EditText).setText(text)
        step()
    }
}
