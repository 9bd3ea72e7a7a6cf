/*
 * Holds one recognized SY02 device and exposes its identifying values as lookup keys.
 */
package com.lormevia.app.lormevia_app.sy02

data class Sy02ScanIdentity(
    val name: String,
    val bleMac: String,
    val bleDeviceId: String,
    val rawDataFlag: String,
    val rssi: Int,
    val source: Sy02IdentitySource = Sy02IdentitySource.VENDOR_SCAN,
) {
    /**
     * Each key goes through normalizeAddress; empty keys are dropped, and duplicates merge in the
     * set.
     */
    fun normalizedKeys(): Set<String> = setOf(bleMac, bleDeviceId, rawDataFlag)
        .map(Sy02DeviceIdentity::normalizeAddress)
        .filter(String::isNotEmpty)
        .toSet()
}
