/*
 * Robolectric tests that drive the app through the refill agent's screens by tapping views and
 * typing into fields, then check what the screen shows and what MachineStandIn.state recorded:
 * requests, SSH commands, tray stock and offsets, door flags and completed refills. Every test
 * starts the app through launch() from AppHarness, most of them by way of toRefillOtp or
 * toSettings. Because the app answers on background threads, steps wait on screens, texts and
 * toasts with time limits rather than checking straight away. Machine state is set before the
 * click that reads it.
 */
package com.meltevia.loadcell

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Settings.view.*
import com.meltevia.standin.MachineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The refill agent's jobs: refill login, refill, machine settings, app settings, machine updates. */
@RunWith(RobolectricTestRunner::class)
class AgentJobsTest : AppHarness() {

    /** phone screen → five taps on its heading → refill phone → the OTP (or refill id) screen */
    private fun toRefillOtp(agent: String) {
        launch()
        waitForScreen<OtpPhoneFragment>()
        // Five taps on the heading are the path from the phone screen to the refill phone screen.
        repeat(5) { click(R.id.toolbar_heading) }
        waitForScreen<RefillPhoneFragment>()
        type(R.id.phoneNo, agent)
        click(R.id.submitPhoneNo)
        waitForScreen<RefillOtp>()
        check(waitFor { view(R.id.pin_layout).isShown })
        // the machine's answer has reached the screen (as the SMS would reach the agent after it)
        check(waitFor { shows("Enter the PIN sent by SMS") || shows("Please enter the Refill ID") })
    }

    /**
     * A getter, so each use reads MachineStandIn.state afresh instead of holding one object from
     * before launch().
     */
    private val state get() = MachineStandIn.state

    private fun otpField() = view(R.id.otp) as EditText

    /**
     * The default agent is the one the first test shows logging in by OTP.
     */
    private fun toSettings(agent: String = "9000000002") {
        toRefillOtp(agent)
        // Types the OTP recorded for this agent; the !! fails the test at once if none was issued.
        type(R.id.otp, state.otps[agent]!!)
        waitForScreen<MachineSettings>()
    }

    /** taps the first shown view whose text is exactly [text] */
    private fun clickText(text: String) {
        // Depth-first over shown views only: a hidden subtree is skipped whole, and the first
        // match in child order wins, so with several "+" buttons the first shown one is tapped.
        fun find(v: View): View? = if (!v.isShown) null else if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // On a miss, the failure message lists every shown text.
        checkNotNull(find(activity.window.decorView)) { "no \"$text\" in ${texts()}" }.performClick()
        // Gives the click's handlers 50 ms to run before the caller checks anything.
        runFor(50)
    }

    /**
     * Falls back to the toast's view when no text was recorded, which covers toasts built around a
     * TextView; null when neither exists.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast() ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun waitForToast(text: String) = check(waitFor { toast() == text }) { "toast is ${toast()}, not $text" }

    /**
     * Waits for the latest alert dialog to show, then taps the given button, for example
     * DialogInterface.BUTTON_POSITIVE to confirm.
     */
    private fun answerDialog(button: Int) {
        check(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        runFor(50)
    }

    @Test
    fun agentLogsInWithRefillOtpAndReachesMachineSettings() {
        toRefillOtp("9000000002")
        assertTrue(texts().toString(), shows("9000000002"))
        // A wrong OTP clears the field and keeps RefillOtp on screen.
        type(R.id.otp, "0000")
        assertEquals("", otpField().text.toString())
        assertTrue(screen() is RefillOtp)

        type(R.id.otp, state.otps["9000000002"]!!)
        waitForScreen<MachineSettings>()
        waitForText("IMEI: ${state.imei}")
        // The agent's number must reach the machine in the /sendRefillOtp request.
        assertTrue(state.requests.any { "/sendRefillOtp?" in it && "9000000002" in it })
    }

    @Test
    fun agentWithoutOtpLogsInWithRefillId() {
        toRefillOtp("9000000003")
        waitForText("Please enter the Refill ID")
        // An unknown refill id is refused the same way: the field empties and RefillOtp stays.
        type(R.id.otp, "RF9999")
        click(R.id.submitRefill)
        assertEquals("", otpField().text.toString())
        assertTrue(screen() is RefillOtp)

        type(R.id.otp, "RF1002")
        click(R.id.submitRefill)
        waitForScreen<MachineSettings>()
        assertEquals("RF1002", sp.getString("refill_id"))
    }

    @Test
    fun refillOpensDoorsThenReportsMismatchesAndCompletes() {
        toSettings()
        // With appUpgradeVersion at 0, start_refill goes straight to the doors, whereas the last
        // test, leaving it as reset, gets a dialog first.
        state.appUpgradeVersion = 0
        state.doorCloseMs = 60000
        state.setOnTray(2, 4)
        click(R.id.start_refill)
        waitForScreen<SettingsDoorFragment>()
        assertTrue(state.requests.any { "/machine/getAppUpgrade" in it } && state.requests.any { "/status/capture" in it })

        waitForText("Door 3")
        clickText("Door 1")
        waitForText("Door 1 is open now")
        assertTrue(state.isDoorOpen(1))
        // Next with door 1 still open only toasts; once it is closed the screen asks for the next
        // door, and a further Next moves on.
        click(R.id.next)
        waitForToast("Please close door 1")
        state.closeDoor(1)
        click(R.id.next)
        waitForText("Select next door")
        click(R.id.next)

        waitForScreen<RefillSlotFragment>()
        type(R.id.refill_id, "RF1001")
        click(R.id.submit_button)
        waitForText("Quantity Mismatch")
        assertTrue(texts().toString(), shows("Cold Coffee 200ml"))
        // Submit stays disabled until a mismatch line is adjusted and checked.
        assertTrue(!view(R.id.submit).isEnabled)
        clickText("+")
        click(R.id.item_check)
        assertTrue(view(R.id.submit).isEnabled)

        // An open door at submit blocks completion until it is closed, after which the mismatch
        // list returns; up to 8 s are allowed for that.
        state.openDoor(3)
        click(R.id.submit)
        waitForText("Doors are not locked properly.Please close door 3")
        state.closeDoor(3)
        waitForText("Quantity Mismatch", 8000)
        click(R.id.submit)
        waitForText("Refill Success")
        waitForText("Image Sync success", 10000)
        waitForScreen<MachineSettings>(10000)
        // The adjusted count from the + tap reaches tray 2 on the machine.
        assertEquals(5, state.trays[2]!!.stock)
        assertTrue("RF1001" in state.completedRefills)

        // an upgrade check answered by a page that is not JSON goes on to the refill's doors
        (screen() as MachineSettings).updateAppUpgrade("<html>502 Bad Gateway</html>")
        waitForScreen<SettingsDoorFragment>()
        // a door that does not open shows the error; leaving it at once (five taps on its text) ends its countdown
        state.doors[1]!!.enabled = false
        clickText("Door 1")
        waitForText("We are facing technical issues")
        repeat(5) { click(R.id.error_text1) }
        waitForScreen<ConfigureImeiFragment>()
        // 5.5 s outlasts the countdown, so still being on ConfigureImeiFragment shows that leaving
        // ended it.
        runFor(5500)
        assertTrue(screen() is ConfigureImeiFragment)
    }

    @Test
    fun machineSettingsTareWeighDoorsSkusCalibrateAndRefillById() {
        toSettings()
        click(R.id.tare_settings)
        waitForScreen<TareFragment>()
        type(R.id.tare_tray_num, "1")
        click(R.id.tare_submit_button)
        waitForToast("Tare succes in tray 1")
        // Taring tray 1 zeroes only its own offset; tray 2 keeps -2.0 until tare all.
        assertEquals(0.0, state.trays[1]!!.offset, 0.0)
        assertEquals(-2.0, state.trays[2]!!.offset, 0.0)
        waitForScreen<TareFragment>()
        click(R.id.tare_all_submit_button)
        waitForToast("tare all tray success")
        waitForScreen<MachineSettings>()
        assertEquals(0.0, state.trays[2]!!.offset, 0.0)

        click(R.id.get_weight_settings)
        waitForScreen<SettingsGetWeight>()
        type(R.id.weight_tray_num, "2")
        click(R.id.get_weight_button)
        // The machine's reply is shown as raw JSON text.
        waitForText("\"weight\":1380")
        type(R.id.weight_door_num, "2")
        click(R.id.get_all_weight_button)
        waitForText("\"door_id\":2")
        assertTrue(shows("\"tray_id\":4"))
        click(R.id.back_btn)

        waitForScreen<MachineSettings>()
        click(R.id.door_action)
        waitForScreen<DoorActionFragment>()
        // Door 7 is refused before any dialog; door 2 needs the confirmation dialog for both
        // disable and enable.
        type(R.id.door_number, "7")
        click(R.id.disable)
        waitForText("Invalid Door number.")
        type(R.id.door_number, "2")
        click(R.id.disable)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitForText("Door 2 is disabled")
        assertTrue(!state.doors[2]!!.enabled)
        click(R.id.enable)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitForText("Door 2 is Enabled")
        assertTrue(state.doors[2]!!.enabled)
        click(R.id.back_btn)

        waitForScreen<MachineSettings>()
        click(R.id.update_sku_settings)
        // SKU update has no screen of its own; the toast is the only sign of success.
        waitForToast("Sku update successfully")
        assertTrue(state.requests.any { "/updateSkus" in it })

        click(R.id.calibrate_settings)
        waitForScreen<CalibrateFragment>()
        type(R.id.calibrate_tray_num, "1")
        type(R.id.calibrate_weight, "500")
        click(R.id.calibrate_submit_button)
        waitForToast("Calibrate success")
        waitForScreen<MachineSettings>()
        // Tray number and weight go to the machine exactly as typed.
        assertTrue(state.requests.any { "/calibrate?tray_no=1&weight=500" in it })

        click(R.id.refill_settings)
        waitForScreen<RefillFragment>()
        waitFor { view(R.id.refill_main_layout).isShown }
        type(R.id.refill_id, "RF1003")
        click(R.id.submit_button)
        waitForText("Refill is successfully completed")
        assertTrue(state.requests.any { "/incrementalRefill?refill_id=RF1003" in it })
    }

    @Test
    fun appSettingsShowInfoSyncImagesUpgradeTheAppAndUpdateTheMachine() {
        toSettings()
        click(R.id.app_info)
        waitForScreen<AppCheckFragment>()
        click(R.id.app_info_data)
        waitForText("App version : 1")
        click(R.id.image_sync)
        waitForText("Image Sync Success.")

        // Version 0 finds nothing, a non-JSON reply passed to updateAppUpgrade shows the fetch
        // error, and version 2 starts a download.
        state.appUpgradeVersion = 0
        click(R.id.app_update)
        waitForText("No upgrade available")
        (screen() as AppCheckFragment).updateAppUpgrade("<html>502 Bad Gateway</html>")
        waitForText("Error fetching upgrade details")
        state.appUpgradeVersion = 2
        click(R.id.app_update)
        waitForText("Downloading app")
        // The install is an ACTION_VIEW intent for the downloaded APK, read from the shadow
        // instead of being launched.
        check(waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = File(Environment.getExternalStorageDirectory(), "Download/loadcell-2.apk")
        assertTrue(apk.length() > 0 && install.data.toString().endsWith("loadcell-2.apk"))
        assertTrue(sp.getBoolean("forceClosed"))

        click(R.id.back_btn)
        waitForScreen<MachineSettings>()
        click(R.id.app_info)
        waitForScreen<AppCheckFragment>()
        click(R.id.machine_update)
        waitForText("Machine Update Complete")
        // The machine update runs updatePI.sh over SSH, and the app then returns to the phone
        // screen by itself within 20 s.
        assertTrue(state.sshCommands.any { "updatePI.sh" in it })
        waitForScreen<OtpPhoneFragment>(20000)
    }

    @Test
    fun piThenCameraPiAreUpdatedWhenThePhoneScreenFindsUpdates() {
        // pi_deployed is set before launch, and both updates are flagged after it, so the phone
        // screen leads to PiUpdateFragment.
        sp.addBoolean("pi_deployed", true)
        launch()
        state.piUpdateAvailable = true
        state.cameraUpdateAvailable = true
        state.updateMs = 500
        waitForScreen<PiUpdateFragment>()
        waitForText("A new pi version is available")
        waitForText("The pi is up to date", 15000)
        // the agent opens the system settings by the pin and comes back: the app restarts at set-up
        controller.pause().resume()
        // back through set-up to the phone screen, which now finds the camera's update
        waitForText("A new camera version is available", 20000)
        assertTrue(screen() is PiUpdateFragment)
        waitForText("The camera is up to date", 15000)
        waitForScreen<OtpPhoneFragment>(15000)
        assertTrue(!state.piUpdateAvailable && !state.cameraUpdateAvailable)
        // Two /doUpdate requests, one for each update.
        assertEquals(2, state.requests.count { "/doUpdate" in it })
    }

    @Test
    fun unknownAgentAndShortNumberAreRefused() {
        launch()
        waitForScreen<OtpPhoneFragment>()
        repeat(5) { click(R.id.toolbar_heading) }
        waitForScreen<RefillPhoneFragment>()
        // A five-digit number is refused without leaving the screen, and the final check shows no
        // OTP was issued for either number.
        type(R.id.phoneNo, "90000")
        click(R.id.submitPhoneNo)
        assertTrue(screen() is RefillPhoneFragment)
        type(R.id.phoneNo, "9000000009")
        click(R.id.submitPhoneNo)
        waitForText("9000000009 is not a refill agent of this machine")
        // back during the error's countdown: the phone screen, without the error, and the countdown ends with it
        click(R.id.back_btn)
        waitForScreen<RefillPhoneFragment>()
        // 3.5 s covers the error's countdown; the screen must still be RefillPhoneFragment
        // afterwards.
        runFor(3500)
        assertTrue(!view(R.id.error_container).isShown)
        waitForScreen<RefillPhoneFragment>()
        assertTrue(state.otps.isEmpty())
    }

    @Test
    fun unknownRefillIdIsRefusedAndARefillWithoutMismatchesCompletesAtOnce() {
        toSettings()
        state.appUpgradeVersion = 0
        click(R.id.start_refill)
        waitForScreen<SettingsDoorFragment>()
        // Next without opening any door goes straight to refill id entry.
        click(R.id.next)
        waitForScreen<RefillSlotFragment>()
        type(R.id.refill_id, "RF9999")
        click(R.id.submit_button)
        waitForText("Refill id RF9999 is not open")
        // back on the refill id entry
        check(waitFor { screen() is RefillSlotFragment && view(R.id.refill_slot_main_layout).isShown })
        // After the refusal, RF1001 with no tray set up completes at once, with no mismatch list.
        type(R.id.refill_id, "RF1001")
        click(R.id.submit_button)
        waitForText("Refill Success")
        assertTrue("RF1001" in state.completedRefills)
        assertTrue(state.requests.any { "/completeRefill?refill_id=RF1001" in it })
    }

    @Test
    fun pendingAppUpgradeHoldsTheRefillAndAFailedMachineUpdateIsReported() {
        toSettings()
        click(R.id.start_refill)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitForScreen<AppCheckFragment>()
        // No status capture is sent while the pending upgrade holds the refill.
        assertTrue(state.requests.none { "/status/capture" in it })

        // Makes the SSH update fail so the failure message can be checked.
        state.sshUpdateFails = true
        click(R.id.machine_update)
        waitForText("Machine Update Failed")
        assertTrue(state.sshCommands.any { "updatePI.sh" in it })
        // back before the return to set-up: the settings stay
        click(R.id.back_btn)
        waitForScreen<MachineSettings>()
        // 5.5 s passes the point where the failure would return to set-up; because back was
        // pressed first, MachineSettings stays.
        runFor(5500)
        assertTrue(screen() is MachineSettings)
    }
}
