package com.meltevia.nueecore.Network.connectionCheck

/**
 * Carries a single connectivity flag, which is set at construction and read through
 * isInternetConnected.
 */
class NetworkStateChanged(isInternetAvailable: Boolean) {
    val isInternetConnected: Boolean
    init {
        isInternetConnected = isInternetAvailable
    }
}
