/*
 * Seeds the session, order and IMEI preferences, logs two events through EventLogger, then reads
 * EVENT_LOG.txt to check that each event became one line of caret-joined key/value pairs separated
 * by pipes.
 */
package com.meltevia.loadcell

import android.os.Environment
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EventLoggerTest {

    @Test
    fun addEventAppendsItsRecordToTheEventLog() {
        val context = RuntimeEnvironment.getApplication()
        val sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("session_id", "S1")
        sp.addString("order_id", "O7")
        sp.addString("imei", "IMEI9")

        EventLogger.addEvent(context, Event.DOOR_ERROR_TIMEOUT_01, hashMapOf("door" to "2"))
        // An empty extras map still yields a full record.
        EventLogger.addEvent(context, Event.CART_TIMEOUT, HashMap<String, Any>())

        val lines = File(Environment.getExternalStorageDirectory(), "tinymart/EVENT_LOG.txt").readLines()
        // The door extra sits after the fixed V field and before the timestamp, whose value
        // varies, so only its presence is matched.
        assertTrue(lines[0], lines[0].matches(Regex("SE\\^S1\\|EV\\^DOOR_ERROR_TIMEOUT_01\\|OD\\^O7\\|IMEI\\^IMEI9\\|SYS\\^android\\|ENV\\^preprod\\|V\\^1\\|door\\^2\\|TS\\^.+")))
        assertTrue(lines[1], lines[1].startsWith("SE^S1|EV^CART_TIMEOUT|"))
    }
}
