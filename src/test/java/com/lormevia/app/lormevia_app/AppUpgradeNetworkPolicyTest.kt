/*
 * Checks the precedence in classify: Wi-Fi wins over cellular, the metered flag splits only Wi-Fi,
 * and neither link gives "unknown". For example, Wi-Fi plus cellular with metered false gives
 * "wifi_unmetered".
 */
package com.lormevia.app.lormevia_app

import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpgradeNetworkPolicyTest {
    @Test
    fun onlyAnUnmeteredWifiCountsAsFreeForTheDownloadAndWifiWinsOverCellular() {
        assertEquals(
            listOf("wifi_unmetered", "wifi_metered", "wifi_unmetered", "cellular", "unknown"),
            listOf(
                AppUpgradeNetworkPolicy.classify(wifi = true, cellular = false, metered = false),
                AppUpgradeNetworkPolicy.classify(wifi = true, cellular = false, metered = true),
                AppUpgradeNetworkPolicy.classify(wifi = true, cellular = true, metered = false),
                AppUpgradeNetworkPolicy.classify(wifi = false, cellular = true, metered = false),
                AppUpgradeNetworkPolicy.classify(wifi = false, cellular = false, metered = false),
            ),
        )
    }
}
