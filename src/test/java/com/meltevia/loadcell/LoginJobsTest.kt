/*
 * Drives the kiosk's phone screen under Robolectric with the AppHarness helpers and checks its
 * login paths: OTP for a new number, MPIN for an enrolled one, MPIN reset, access-code pick-up,
 * the idle banner and the offline error screen. Each test starts at phoneScreen, acts through type
 * and click, then waits on screens, texts or toasts while the looper runs. Results are read from
 * three places: the shown fragment and views, the preferences in sp, and MachineStandIn.state,
 * whose OTPs, users, orders and request log the backend calls fill.
 */
package com.meltevia.loadcell

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.MpinSetupFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Otp.view.ResetMpinOtpFragment
import com.meltevia.loadcell.Otp.view.ResetMpinSetupFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.standin.MachineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Login on the phone screen: OTP and MPIN, MPIN set-up and reset, access-code pick-up, the idle screen. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest : AppHarness() {
    /**
     * A getter, so each access reads MachineStandIn.state anew instead of keeping the object seen
     * when the test class was built.
     */
    private val state get() = MachineStandIn.state

    private fun phoneScreen() {
        launch()
        waitForScreen<OtpPhoneFragment>(30000)
    }

    private fun submitPhone(phone: String) {
        type(R.id.phoneNo, phone)
        click(R.id.submitPhoneNo)
    }

    /**
     * Polls for up to 5000 ms and returns a Boolean instead of failing, so callers wrap it in
     * assertTrue; only the latest toast is compared, so a later toast hides an earlier match.
     */
    private fun toastShown(text: String) = waitFor(5000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Counts logged requests that contain path as a substring, so query strings and longer URLs
     * also match; the list is locked while counted, as other threads may append to it.
     */
    private fun requested(path: String) = synchronized(state.requests) { state.requests.count { path in it } }

    private fun setMpin(first: String, confirm: String) {
        type(R.id.setup_mpin, first)
        type(R.id.confirm_mpin, confirm)
        click(R.id.submit_mpin)
    }

    @Test
    fun newUserLogsInByOtpSetsAnMpinAndReachesTheProductList() {
        phoneScreen()
        val phone = "9555512345"
        submitPhone(phone)
        waitForScreen<OtpFragment>()
        waitForText("Enter the OTP sent to $phone")
        // The code is read from the state filled when the backend sent it, so the test needs no
        // fixed OTP.
        val otp = state.otps[phone]!!

        // The wrong code always differs from the real one: 2222 when the real OTP is 1111,
        // otherwise 1111.
        type(R.id.otp, if (otp == "1111") "2222" else "1111")
        assertTrue(toastShown("Invalid OTP. Try again"))
        assertTrue(screen() is OtpFragment)

        type(R.id.otp, otp)
        waitForScreen<MpinSetupFragment>()
        waitForText("For VIP access")
        setMpin("2468", "2468")
        waitForText("MPIN Set Successfully")
        waitForScreen<ProductListFragment>(15000)
        // The new MPIN and the enabled flag must reach the backend's user record, not only the
        // app.
        assertEquals("2468", state.user(phone)!!.getString("mpin"))
        assertTrue(state.user(phone)!!.getBoolean("isMpinEnabled"))
        assertEquals(phone, sp.getString("user_phone"))
    }

    @Test
    fun wrongLengthsAndABlockedNumberStayOnThePhoneScreen() {
        phoneScreen()
        submitPhone("98765")
        // A five-digit number is refused on the device: the field's tint turns red.
        assertEquals(Color.RED, (view(R.id.phoneNo) as EditText).backgroundTintList!!.defaultColor)
        type(R.id.access_code, "48291")
        click(R.id.submitPhoneNo)
        // A five-digit access code is refused the same way.
        assertEquals(Color.RED, (view(R.id.access_code) as EditText).backgroundTintList!!.defaultColor)
        runFor(500)
        // Neither refused entry reached the backend: no MPIN lookup and no access-code lookup was
        // requested.
        assertEquals(0, requested("/getMPIN") + requested("/getOrderByAccessCode"))

        submitPhone("9000000009")
        waitForText("This number is Blocked")
        // A ten-digit blocked number does get one MPIN lookup, yet the phone screen stays and
        // user_phone remains empty.
        assertEquals(1, requested("/getMPIN"))
        assertTrue(screen() is OtpPhoneFragment)
        assertEquals("", sp.getString("user_phone"))
    }

    @Test
    fun mpinUserLogsInWithTheMpin() {
        phoneScreen()
        submitPhone("9876543210")
        waitForScreen<MpinFragment>()
        waitForText("Enter your 4 digit MPIN for 9876543210")

        type(R.id.mpin, "9999")
        assertTrue(toastShown("Invalid MPIN. Try again"))
        assertTrue(screen() is MpinFragment)

        type(R.id.mpin, "1234")
        waitForScreen<ProductListFragment>()
        // A successful MPIN login makes one tray check for this user, and the preauthorised amount
        // is stored as the string "500.0".
        assertEquals(1, requested("/checkTrays?user_id=9876543210"))
        assertEquals("500.0", sp.getString("user_preauth_amt"))
    }

    @Test
    fun mpinIsResetByOtpAndANewMpin() {
        phoneScreen()
        val phone = "9876543210"
        submitPhone(phone)
        waitForScreen<MpinFragment>()
        check(waitFor { view(R.id.reset_mpin).isEnabled })
        click(R.id.reset_mpin)
        waitForScreen<ResetMpinOtpFragment>()
        waitForText("Enter the OTP sent to $phone to reset MPIN")
        check(waitFor { state.otps[phone] != null })
        runFor(1000) // the SMS arrives as the app gets the code
        assertEquals(1, requested("/mpinOTP?mobile=$phone"))

        type(R.id.otp, state.otps[phone]!!)
        waitForScreen<ResetMpinSetupFragment>()
        // The confirmation 1375 differs from 1357, so a toast shows and the backend still holds
        // the old MPIN 1234.
        setMpin("1357", "1375")
        assertTrue(toastShown("PIN Mismatch"))
        assertEquals("1234", state.user(phone)!!.getString("mpin"))

        setMpin("1357", "1357")
        waitForText("MPIN Set Successfully")
        waitForScreen<ProductListFragment>(15000)
        assertEquals("1357", state.user(phone)!!.getString("mpin"))
    }

    /**
     * Leaves four screens midway, each in a different way, and after each checks that the phone
     * screen is still shown 5500 ms later without the error view, so no timer of the left screen
     * acted.
     */
    @Test
    fun screensLeftMidwayLeaveNoTimerBehind() {
        phoneScreen()
        /** back on the phone screen after the left screen's timers would have run out */
        fun backOnThePhoneScreen() {
            waitForScreen<OtpPhoneFragment>(30000)
            // Long enough for the left screen's timers to fire; one that fired would move off the
            // phone screen or show the error container.
            runFor(5500)
            assertTrue(screen() is OtpPhoneFragment)
            assertFalse(view(R.id.error_container).isShown)
            // The idle banner may have come up during the wait; tapping open_phone brings back the
            // phone field for the next step.
            if (view(R.id.open_phone).isShown) click(R.id.open_phone)
        }
        fun openResetCode(phone: String) {
            submitPhone(phone)
            waitForScreen<MpinFragment>()
            check(waitFor { view(R.id.reset_mpin).isEnabled })
            click(R.id.reset_mpin)
            waitForScreen<ResetMpinOtpFragment>()
            check(waitFor { state.otps[phone] != null })
            runFor(1000) // the SMS arrives as the app gets the code
        }
        // the OTP screen, left by a network change before its resend button is enabled
        val phone = "9555512346"
        submitPhone(phone)
        waitForScreen<OtpFragment>()
        // A connectivity broadcast while the OTP screen waits sends the app back to the phone
        // screen.
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        backOnThePhoneScreen()
        // the new MPIN's success screen, left by the back button
        submitPhone(phone)
        waitForScreen<OtpFragment>()
        type(R.id.otp, state.otps[phone]!!)
        waitForScreen<MpinSetupFragment>()
        setMpin("2468", "2468")
        waitForText("MPIN Set Successfully")
        click(R.id.back_btn)
        backOnThePhoneScreen()
        // the MPIN reset's OTP screen, left by leaving the app before its resend button is enabled
        openResetCode("9876543210")
        // Pausing and resuming the activity plays leaving the app and coming back.
        controller.pause().resume()
        backOnThePhoneScreen()
        // the reset MPIN's success screen, left by the back button
        state.otps.remove("9876543210")
        openResetCode("9876543210")
        type(R.id.otp, state.otps["9876543210"]!!)
        waitForScreen<ResetMpinSetupFragment>()
        setMpin("1357", "1357")
        waitForText("MPIN Set Successfully")
        click(R.id.back_btn)
        backOnThePhoneScreen()
    }

    @Test
    fun accessCodeOpensThePickUpAtItsFirstDoor() {
        phoneScreen()
        type(R.id.access_code, "111111")
        click(R.id.submitPhoneNo)
        // Six digits but not a known code: the backend refuses it and the phone screen stays.
        waitForText("Please enter valid access code.")
        assertTrue(screen() is OtpPhoneFragment)

        type(R.id.access_code, "482913")
        click(R.id.submitPhoneNo)
        waitForScreen<PickProductFragment>()
        waitForText("Door 1 is open")
        waitForText("Mineral Water 500ml")
        // The order's water shows with quantity 2 and the yogurt does not.
        assertTrue(shows("2 Qty"))
        assertFalse(shows("Greek Yogurt"))
        assertEquals("9876543210", sp.getString("user_phone"))
        val orderId = sp.getString("order_id")
        assertEquals("482913", state.order(orderId)!!.accessCode)
        // Exactly one openDoor call, and some request carries both door_id=1 and the order id
        // saved in preferences.
        assertTrue(requested("/openDoor") == 1 && state.requests.any { "/openDoor" in it && "door_id=1" in it && "order_id=$orderId" in it })
    }

    @Test
    fun idlePhoneScreenShowsTheBackendBannerUntilTapped() {
        phoneScreen()
        // Up to 40000 ms of idle on the phone screen for the banner frame; on failure the message
        // lists the texts shown.
        check(waitFor(40000) { view(R.id.setup_frame_layout).isShown }) { "no banner: ${texts()}" }
        assertFalse(view(R.id.phoneNo).isShown)
        // The banner is fetched from the backend once.
        assertEquals(1, requested("shop.example/tm/promo/banner"))
        click(R.id.open_phone)
        check(waitFor(2000) { view(R.id.phoneNo).isShown && !view(R.id.setup_frame_layout).isShown })
    }

    @Test
    fun connectivityLossShowsTheErrorScreenWithTheHiddenSettingsPinAndRecovers() {
        phoneScreen()
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi off plus the connectivity broadcast puts the app in its offline state.
        wifi.isWifiEnabled = false
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        check(waitFor(5000) { view(R.id.error_container).isShown })
        waitForText("No internet connection")

        // A wrong PIN starts no activity and leaves forceClosed false.
        enterSettingsPin("0000")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(sp.getBoolean("forceClosed"))
        runFor(5100)
        // The PIN with one more digit is also refused, so the entry must match exactly, not by
        // prefix.
        enterSettingsPin("13239") // the PIN and one more digit
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(sp.getBoolean("forceClosed"))
        runFor(5100)
        enterSettingsPin("1323")
        // The right PIN opens the system settings and sets forceClosed.
        assertEquals("android.settings.SETTINGS", shadowOf(activity).nextStartedActivity.action)
        assertTrue(sp.getBoolean("forceClosed"))

        // With Wi-Fi back and another broadcast, the error container hides and the phone screen
        // returns.
        onWifi()
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        check(waitFor(5000) { !view(R.id.error_container).isShown })
        waitForScreen<OtpPhoneFragment>(30000)
    }

    /** five taps on the error picture bring the settings PIN dialog */
    private fun enterSettingsPin(pin: String) {
        repeat(5) { click(R.id.error_img) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Enter settings pin", shadowOf(dialog).title)
        // Searches the dialog's view tree depth-first and returns the first EditText found, or
        // null if there is none.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the looper run 200 ms so the dialog's click handler acts before the caller checks
        // its effect.
        runFor(200)
    }
}
