package com.meltevia.loadcell

import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.standin.MachineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: finding the machine, by its stored address or by scanning for its IMEI. */
@RunWith(RobolectricTestRunner::class)
class SetupTest : AppHarness() {

    @Test
    fun startConnectsToTheMachineThenShowsThePhoneScreen() {
        launch()
        waitForText("Connected to machine - ${MachineStandIn.state.imei}")
        waitForScreen<OtpPhoneFragment>()
        assertEquals("9000000001", sp.getString("vendor_phone"))
    }

    @Test
    fun unreachableMachineShowsTheErrorScreenAndRetryConnects() {
        launch()
        sp.addString("pi_ip_address", "127.0.0.254")
        check(waitFor { view(R.id.error_container).isShown })
        waitForText("Unable to connect to ${MachineStandIn.state.imei}")

        sp.addString("pi_ip_address", System.getProperty("standin.host", "127.0.0.1"))
        click(R.id.error_tryagain)
        waitForScreen<OtpPhoneFragment>()
    }

    @Test
    fun imeiIsConfiguredByScanningTheNetwork() {
        // With a null IMEI nothing is stored, so the app asks for one instead of connecting.
        launch(imei = null)
        waitForText("Please configure IMEI")
        waitForScreen<ConfigureImeiFragment>()

        type(R.id.et_imei, "123456789")
        click(R.id.connect_imei)
        // A wrong IMEI must fail the network scan; the 60000 ms limit gives the scan up to a
        // minute.
        waitForText("Unable to connect to 123456789", 60000)

        type(R.id.et_imei, MachineStandIn.state.imei)
        click(R.id.connect_imei)
        waitForText("Successfully connected to ${MachineStandIn.state.imei}", 60000)
        assertEquals(MachineStandIn.state.imei, sp.getString("imei"))
        // On success the URL is built from the address the scan found plus port 5000.
        assertEquals("http://${sp.getString("pi_ip_address")}:5000", sp.getString("PI_URL"))
    }
}
