/*
 * Turns BLE scan results into flat maps in a map shared with the activity. Single results and
 * batched results go through the same path. A result is filtered by name, then given a device id,
 * a MAC and hex advertisement fields, and is stored under the device id while holding a lock.
 */
package com.lormevia.app.lormevia_app

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class LifeCompanionScanCallback(
    private val normalizedPrefixes: List<String>,
    private val activity: MainActivity,
    private val results: LinkedHashMap<String, Map<String, Any>>
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        handle(result)
    }

    override fun onBatchScanResults(batchResults: MutableList<ScanResult>) {
        for (result in batchResults) {
            handle(result)
        }
    }

    /**
     * Names come from the scan record first and from the activity's fallback only when that name
     * is blank. Both are trimmed.
     */
    private fun handle(result: ScanResult) {
        val record = result.scanRecord
        val name = record?.deviceName?.trim().orEmpty().ifBlank {
            activity.safeLifeCompanionDeviceName(result).trim()
        }
        // The filter matches a substring anywhere in the name and ignores case. An empty list
        // accepts every result. With a non-empty list, a blank name is dropped before the default
        // label is applied.
        if (normalizedPrefixes.isNotEmpty() && normalizedPrefixes.none { name.contains(it, ignoreCase = true) }) {
            return
        }
        val address = activity.safeLifeCompanionDeviceAddress(result)
        val macFromName = activity.parseLifeCompanionMacFromName(name)
        val mac = macFromName.ifBlank { address }
        // The fallback order is address, then the device's string form, then the name, then the
        // RSSI. For example, RSSI -67 gives "companion_-67".
        val deviceId = address.ifBlank {
            result.device?.toString().orEmpty()
        }.ifBlank {
            name.ifBlank { "companion_${result.rssi}" }
        }
        val manufacturerData = mutableListOf<String>()
        val manufacturerSparseArray = record?.manufacturerSpecificData
        if (manufacturerSparseArray != null) {
            for (index in 0 until manufacturerSparseArray.size()) {
                val companyId = manufacturerSparseArray.keyAt(index)
                val data = manufacturerSparseArray.valueAt(index)
                // For example, company id 0x1A becomes "001A:" plus the payload hex. Entries are
                // later joined with "|".
                manufacturerData.add(String.format("%04X:%s", companyId, data.toLifeCompanionHex()))
            }
        }
        val serviceUuids = record?.serviceUuids
            ?.joinToString(",") { it.uuid.toString() }
            .orEmpty()
        // Results are keyed by device id, so a repeated advertisement replaces the earlier entry.
        // Readers must lock the same map for the entries to stay consistent.
        synchronized(results) {
            results[deviceId] = mutableMapOf(
                "name" to name.ifBlank { "生命伴侣" },
                "deviceId" to deviceId,
                "mac" to mac,
                "rssi" to result.rssi,
                "rawAdvertisementHex" to (record?.bytes?.toLifeCompanionHex().orEmpty()),
                "manufacturerData" to manufacturerData.joinToString("|"),
                "serviceUuids" to serviceUuids
            )
        }
    }
}
