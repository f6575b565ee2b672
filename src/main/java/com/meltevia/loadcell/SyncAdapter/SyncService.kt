package com.meltevia.loadcell.SyncAdapter

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder

class SyncService : Service()
{
    override fun onCreate()
    {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized(sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = SyncAdapter(applicationContext, true)
            }
        }
    }
    internal var countDownTimer: CountDownTimer? = null
    override fun onBind(intent: Intent): IBinder?
    {
        /*
         * Get the object that allows external processes
         * to call onPerformSync().
         */
        return sSyncAdapter!!.syncAdapterBinder
    }

    companion object
    {


        // Storage for an instance of the sync adapter
        private var sSyncAdapter: SyncAdapter? = null
        // Object to use as a thread-safe lock
        private val sSyncAdapterLock = Any()
    }
}
