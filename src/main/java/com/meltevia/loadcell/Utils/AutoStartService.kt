/*
 * Starts a 10-second countdown once per run of the service and, when it ends, opens MainActivity
 * as a fresh task if the stored app_status flag is true. onCreate builds the preference helper and
 * the timer. onStartCommand starts the timer at most once, guarded by the stored service_started
 * flag. onDestroy cancels the timer and clears that flag. START_STICKY asks the system to recreate
 * the service if its process is killed.
 */
package com.meltevia.loadcell.Utils

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import com.meltevia.loadcell.MainActivity

class AutoStartService : Service() {
    internal var countDownTimer: CountDownTimer? = null
    lateinit var sp : SharedPreferenceHelper
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        try {
            sp = SharedPreferenceHelper("Load_cell_data",applicationContext)
            // Runs 10000 ms in total with a tick every 1000 ms; the ticks only log.
            countDownTimer = object : CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.d("autostartapp","timer"+millisUntilFinished)
                }
                override fun onFinish() {
                    Log.d("autostartapp","starting intent-"+sp.getBoolean("app_status"))

                    if(sp.getBoolean("app_status")) {
                        val activityIntent = Intent(application, MainActivity::class.java)
                        // NEW_TASK is required to start an activity from a service context, and
                        // CLEAR_TASK removes any activities already in that task first.
                        activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(activityIntent)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        try {
            Log.d("autostartapp","service timer started" + sp.getBoolean("service_started"))

            // The stored flag makes the timer start only once while the service runs; onDestroy
            // resets it.
            if(!sp.getBoolean("service_started")) {
                sp.addBoolean("service_started",true)
                countDownTimer!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Service.START_STICKY
    }

    override fun onDestroy() {
        Log.d("autostartapp","service timer destroyed")

        if (countDownTimer != null) countDownTimer!!.cancel()
        sp.addBoolean("service_started", false)
        super.onDestroy()
    }
}
