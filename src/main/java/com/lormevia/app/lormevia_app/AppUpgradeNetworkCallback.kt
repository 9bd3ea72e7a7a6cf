/*
 * Pushes every connectivity change to the activity. Gaining a network, losing one or a change in
 * capabilities all make the same no-argument call, so the activity has to read the current state
 * itself.
 */
package com.lormevia.app.lormevia_app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class AppUpgradeNetworkCallback(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        activity.emitAppUpgradeNetworkStatus()
    }

    override fun onLost(network: Network) {
        activity.emitAppUpgradeNetworkStatus()
    }

    /**
     * This callback can fire many times for one network, so the status emit may repeat without any
     * real change.
     */
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        activity.emitAppUpgradeNetworkStatus()
    }
}
