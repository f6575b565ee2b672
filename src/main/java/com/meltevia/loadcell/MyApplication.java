package com.meltevia.loadcell;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

/**
 * The application: reachable as MyApplication.instance and MyApplication.getInstance(); keeps the
 * kiosk in lock-task mode while the main screen is in front, and reboots the device after an update.
 */
public class MyApplication extends Application {
    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void startLock(Activity activity) {
        try {
            activity.startLockTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLock(Activity activity) {
        try {
            activity.stopLockTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void rebootDevice() {
        try {
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
