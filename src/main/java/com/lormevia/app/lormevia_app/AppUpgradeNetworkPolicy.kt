/*
 * Reduces the active network's capabilities to one of four labels, "wifi_unmetered",
 * "wifi_metered", "cellular" or "unknown", and returns "unknown" when the service, the active
 * network or its capabilities are missing.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object AppUpgradeNetworkPolicy {
    fun current(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
        val activeNetwork = connectivityManager.activeNetwork ?: return "unknown"
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "unknown"
        return classify(
            wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    fun classify(
        wifi: Boolean,
        cellular: Boolean,
        metered: Boolean,
    ): String = when {
        // Order matters: wifi is checked before cellular, so wifi=true, cellular=true,
        // metered=false yields "wifi_unmetered", and metered only splits the wifi case, never
        // cellular.
        wifi && !metered -> "wifi_unmetered"
        wifi -> "wifi_metered"
        cellular -> "cellular"
        else -> "unknown"
    }
}
