/*
 * Prepares Wi-Fi data for display. `currentSsid` cleans the connected network name and hides
 * placeholders and `LifeRing-` setup networks. `select` keeps the strongest row per network and
 * band.
 */
package com.lormevia.app.lormevia_app

object CompanionWifiScanRows {
    data class Observation(val ssid: String, val rssi: Int, val frequency: Int)

    fun currentSsid(raw: String?, connected: Boolean): String? = raw
        ?.takeIf { connected }
        ?.removeSurrounding("\"")
        ?.takeIf(String::isNotBlank)
        ?.takeIf { it != "<unknown ssid>" && it != "0x" && !it.startsWith("LifeRing-") }

    private fun band(frequency: Int): String = when (frequency) {
        in 2400..2499 -> "2.4"
        in 4900..5924 -> "5"
        in 5925..7125 -> "6"
        else -> "unknown:$frequency"
    }

    fun select(observations: List<Observation>): List<Observation> =
        observations.filter { it.ssid.isNotBlank() }
            .sortedByDescending { it.rssi }
            .distinctBy { it.ssid to if (it.ssid.startsWith("LifeRing-")) "setup" else band(it.frequency) }
}
