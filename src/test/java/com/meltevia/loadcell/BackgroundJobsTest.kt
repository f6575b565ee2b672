package com.meltevia.loadcell

import android.accounts.Account
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Settings.view.UpdateReceiver
import com.meltevia.loadcell.SyncAdapter.SyncAdapter
import com.meltevia.loadcell.Utils.AutoStartService
import com.meltevia.standin.MachineStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What runs behind the screens: auto-restart, the crash handler, the log files and their upload, the update receiver. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : AppHarness() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val state get() = MachineStandIn.state

    private fun logFile(name: String) = File(Environment.getExternalStorageDirectory(), "tinymart/$name.txt")

    /** all the backend got of the log file [name] so far, from uploads that name this machine */
    private fun uploaded(name: String) = state.uploads.map { JSONObject(it) }.filter { it.optString("imei") == state.imei }
        .flatMap { body -> body.getJSONArray("files").let { f -> (0 until f.length()).map { f.getJSONObject(it) } } }
        .filter { it.getString("file_name") == name }.joinToString("") { it.getString("data") }

    /** the system starts the service the activity asked for when it was left */
    private fun startAutoStart() = Robolectric.buildService(AutoStartService::class.java,
        generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AutoStartService::class.java.name })
        .create().startCommand(0, 1)

    @Test
    fun logsAreUploadedAndTheLeftAppIsRelaunched() {
        launch()
        waitForScreen<OtpPhoneFragment>()
        // the phone screen sends the event and network logs
        check(waitFor { "EV^OTP_PHONE_PAGE_LOADED" in uploaded("EVENT_LOG") && "/getMachineId" in uploaded("NETWORK_CALL") })
        runFor(500)

        // the sync adapter sends what was logged since
        repeat(5) { click(R.id.toolbar_heading) }
        waitForScreen<RefillPhoneFragment>()
        val uploads = state.uploads.size
        val client = app.contentResolver.acquireContentProviderClient("com.meltevia.loadcell.provider")!!
        SyncAdapter(app, true).onPerformSync(Account("kiosk", "com.meltevia.loadcell"), Bundle(), "com.meltevia.loadcell.provider", client, SyncResult())
        client.close()
        check(waitFor { "EV^REFILL_PHONE_PAGE_LOADED" in uploaded("EVENT_LOG") })
        assertEquals(uploads + 1, state.uploads.size)
        // with it goes what was logged while the phone screen's upload was under way
        assertTrue(uploaded("NETWORK_CALL").lines().any { "promo/banner" in it && "Request call" in it })

        // left, back within ten seconds, left again: the app is relaunched ten seconds later
        shadowOf(app).clearNextStartedActivities()
        controller.pause()
        val service = startAutoStart()
        controller.resume()
        service.destroy()
        controller.pause()
        startAutoStart()
        clockOn(11)
        val relaunch = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == MainActivity::class.java.name }
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)

        // an installed update is logged and the device reboots
        UpdateReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.meltevia.loadcell")))
        assertTrue(logFile("update-log").readText().contains("data in intent --- package:com.meltevia.loadcell"))
        assertEquals(1, shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).timesRebooted)
    }

    @Test
    fun aCrashIsLoggedAndSchedulesTheAppsRestart() {
        launch()
        waitForScreen<OtpPhoneFragment>()
        // the phone screen's log upload, which empties the log folder, is over
        check(waitFor { "EV^OTP_PHONE_PAGE_LOADED" in uploaded("EVENT_LOG") })
        runFor(500)
        var exitStatus: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkPermission(perm: java.security.Permission?, context: Any?) {}
            override fun checkExit(status: Int) { exitStatus = status; throw SecurityException("exit $status") }
        })
        try {
            Thread({ throw IllegalStateException("deliberate crash") }, "deliberate-crash").apply { start(); join() }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(2, exitStatus)
        assertTrue(logFile("ANR_LOGS").readText().contains("IllegalStateException: deliberate crash"))
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        val restart = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(1, restart.getIntExtra("reset", 0))
        assertTrue(activity.isFinishing)
    }
}
