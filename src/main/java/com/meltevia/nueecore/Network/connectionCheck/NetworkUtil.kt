package com.meltevia.nueecore.Network.connectionCheck

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Answers connectivity questions from ConnectivityManager's active network info: whether there is
 * a connection at all, whether it is Wi-Fi or mobile, and whether the link counts as fast. Each
 * check fetches fresh info and returns false when there is no active network or it is not
 * connected. isConnectionFast does the speed classification from the network type and the mobile
 * subtype alone.
 */
object NetworkUtil {
    fun getNetworkInfo(context: Context): NetworkInfo? {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is null when no default network is active, and every check below treats null as not
        // connected.
        return cm.activeNetworkInfo
    }

    fun isConnected(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isConnected
    }

    fun isConnectedWifi(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun isConnectedMobile(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isConnectedFast(context: Context): Boolean {
        val info = getNetworkInfo(context)
        // For example, a connected mobile network with subtype LTE gives true, and one with
        // subtype EDGE gives false.
        return info != null && info.isConnected && isConnectionFast(info.type, info.subtype)
    }

    fun isConnectionFast(type: Int, subType: Int): Boolean {
        // Wi-Fi counts as fast whatever its subtype. Any type other than Wi-Fi or mobile falls
        // through to false.
        return if (type == ConnectivityManager.TYPE_WIFI) {
            true
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            when (subType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> false
                TelephonyManager.NETWORK_TYPE_CDMA -> false
                TelephonyManager.NETWORK_TYPE_EDGE -> false
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> true
                TelephonyManager.NETWORK_TYPE_EVDO_A -> true
                TelephonyManager.NETWORK_TYPE_GPRS -> false
                TelephonyManager.NETWORK_TYPE_HSDPA -> true
                TelephonyManager.NETWORK_TYPE_HSPA -> true
                TelephonyManager.NETWORK_TYPE_HSUPA -> true
                TelephonyManager.NETWORK_TYPE_UMTS -> true
                TelephonyManager.NETWORK_TYPE_EHRPD -> true
                TelephonyManager.NETWORK_TYPE_EVDO_B -> true
                TelephonyManager.NETWORK_TYPE_HSPAP -> true
                TelephonyManager.NETWORK_TYPE_IDEN -> false
                TelephonyManager.NETWORK_TYPE_LTE -> true
                else -> false
            }
        } else {
            false
        }
    }
}
