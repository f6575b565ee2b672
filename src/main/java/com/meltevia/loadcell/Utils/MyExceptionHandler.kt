/*
 * Handles uncaught exceptions by writing the stack trace through FileHandler.appendLogs under
 * "ANR_LOGS". It then schedules MainActivity to relaunch with a "reset" extra of 1, finishes the
 * given activity and ends the process. The trace is logged and the alarm is set before
 * System.exit, because nothing after exit runs.
 */
package com.meltevia.loadcell.Utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.nueecore.Utils.services.FileHandler

class MyExceptionHandler(
    private val activity: Activity
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        val logs=FileHandler()
        logs.appendLogs("ANR_LOGS",Log.getStackTraceString(ex))
        //Restart app by creating restart intent
        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("reset", 1)
        // These flags start MainActivity in a fresh task and clear any existing task, so the
        // relaunched activity stands alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val mPendingIntent = PendingIntent.getActivity(
            MyApplication.getInstance().baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT
        )

        val mgr = MyApplication.getInstance().baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC fires 10 ms after the current wall-clock time and does not wake a sleeping device.
        // The pending intent is held by the system, so it outlives this process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent)

        //Kill current activity
        activity.finish()
        System.exit(2)
    }

}
