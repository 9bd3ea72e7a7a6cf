package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.sy02.Sy02DeviceIdentity
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()
    private var currentDeviceId: String? = null
    /**
     * Volatile so writes to the pending auto-connect state are visible across threads.
     */
    @Volatile
    private var pendingAutoConnectId: String? = null
    @Volatile
    private var pendingAutoConnectName: String = ""
    @Volatile
    private var pendingAutoConnectAddress: String = ""
    @Volatile
    private var pendingAutoConnectDeadlineMs: Long = 0L
    @Volatile
    private var pendingAutoConnectWeakAtMs: Long = 0L
    @Volatile
    private var pendingAutoConnectWeakRssi: Int? = null
    @Volatile
    private var pendingAutoConnectWeakId: String? = null

    /**
     * Returns true only when a connect was started. A pending request counts only while its id is
     * non-blank and the deadline has not passed. A key match alone is not enough: the device must
     * also match the active target.
     */
    private fun maybeConnectPendingScannedDevice(
        device: BleDevice,
        id: String,
        source: String,
        trustedFreshScan: Boolean = false,
    ): Boolean {
        val pendingId = pendingAutoConnectId?.trim().orEmpty()
        if (pendingId.isEmpty() || System.currentTimeMillis() > pendingAutoConnectDeadlineMs) return false
        val pendingAddress = pendingAutoConnectAddress.trim()
        val pendingName = pendingAutoConnectName.trim()
        val pendingKeys = setOf(
            normalizeBleKey(pendingId),
            normalizeBleKey(pendingAddress),
        ).filter { it.isNotEmpty() }.toSet()
        // A scan result matches when any normalized pending id or address key appears among these
        // keys. Blank pending keys are filtered out first.
        val scannedKeys = scanEvidenceKeys(id, device)
        val keyMatch = pendingKeys.any { scannedKeys.contains(it) }
        if (keyMatch && scanDeviceMatchesActiveTarget(id, device)) {
            // SDK scan results need matching evidence from a fresh system scan unless already trusted.
            if (!trustedFreshScan && !hasFreshSystemScanEvidence(id, device)) {
                emitDebugLog(
                    "rw_auto_reconnect_sdk_scan_unverified",
                    mapOf(
                        "pendingId" to pendingId,
                        "scanId" to id,
                        "scanName" to (device.bleName ?: ""),
                        "scanMac" to (device.bleMac ?: ""),
                        "scanDeviceId" to (device.bleDeviceId ?: ""),
                        "rawDataFlag" to (device.rawDataFlag ?: ""),
                        "rssi" to device.bleRssi
                    )
                )
                return false
            }
            // A weak signal is only recorded; the reconnect still goes ahead.
            if (isWeakAutoReconnectSignal(device.bleRssi)) {
                pendingAutoConnectWeakRssi = device.bleRssi
                pendingAutoConnectWeakAtMs = System.currentTimeMillis()
                pendingAutoConnectWeakId = id
                emitDebugLog(
                    "rw_auto_reconnect_scan_match_weak_signal_continue",
                    mapOf(
                        "source" to source,
                        "pendingId" to pendingId,
                        "scanId" to id,
                        "scanName" to (device.bleName ?: ""),
                        "scanMac" to (device.bleMac ?: ""),
                        "rssi" to device.bleRssi,
                        "threshold" to -90
                    )
                )
            }
            // The pending id, name and address were copied into locals above, so resetting here
            // leaves the connect arguments below unchanged.
            resetPendingAutoConnect()
            emitDebugLog(
                "rw_auto_reconnect_scan_match",
                mapOf(
                    "source" to source,
                    "physicalEvidence" to true,
                    "pendingId" to pendingId,
                    "scanId" to id,
                    "scanName" to (device.bleName ?: ""),
                    "scanMac" to (device.bleMac ?: ""),
                    "rssi" to device.bleRssi
                )
            )
            stopScan()
            // Name falls back from the pending name to the scanned display name, then to "SY02".
            // Address prefers the scanned MAC, then the pending address, then the id.
            connect(
                id,
                pendingName.ifBlank { normalizedRwDisplayName(device.bleName) },
                device.bleMac ?: pendingAddress.ifBlank { id },
                false,
                device.bleMac ?: "",
                device.bleDeviceId ?: "",
                device.rawDataFlag ?: "",
                false
            )
            return true
        }
        emitDebugLog(
            "rw_auto_reconnect_scan_seen_no_match",
            mapOf(
                "source" to source,
                "pendingId" to pendingId,
                "pendingName" to pendingName,
                "pendingAddress" to pendingAddress,
                "scanId" to id,
                "scanName" to (device.bleName ?: ""),
                "scanMac" to (device.bleMac ?: ""),
                "scanDeviceId" to (device.bleDeviceId ?: ""),
                "rawDataFlag" to (device.rawDataFlag ?: ""),
                "activeKeys" to activeRwTargetKeys().joinToString(","),
                "scannedKeys" to scannedKeys.joinToString(",")
            )
        )
        return false
    }

    private fun isSy02ScanName(value: String?): Boolean = Sy02DeviceIdentity.isAdvertisedName(value)

    /**
     * Returns the trimmed name, or null for blank or placeholder names.
     */
    private fun validRwDisplayName(value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        // Locale.ROOT keeps the placeholder comparison independent of the device locale.
        val lower = trimmed.lowercase(Locale.ROOT)
        // Placeholder names reported by the device or SDK ("\u672a\u77e5\u8bbe\u5907" is "unknown device").
        if (trimmed.isEmpty() ||
            lower == "null" ||
            lower == "unknown" ||
            lower == "n/a" ||
            lower == "na" ||
            trimmed == "\u672a\u77e5\u8bbe\u5907"
        ) {
            return null
        }
        return trimmed
    }

    private fun normalizedRwDisplayName(value: String?, fallback: String = "SY02"): String {
        return validRwDisplayName(value) ?: fallback
    }

    private fun looksLikeSy02SdkDevice(device: BleDevice?): Boolean {
        if (device == null) return false
        if (Sy02DeviceIdentity.isAdvertisedName(device.bleName)) return true
        // The bound address comes from the third element of the restored target, used only if it
        // is MAC-shaped. Otherwise the current device id is used if it is MAC-shaped.
        val boundAddress = restoreTargetFromAnyPrefs()?.third?.takeIf { looksLikeBleMac(it) }
            ?: currentDeviceId?.takeIf { looksLikeBleMac(it) }
        if (Sy02DeviceIdentity.matchesBoundAddress(boundAddress, device.bleMac, device.bleDeviceId)) return true
        val pendingId = pendingAutoConnectId?.trim()
        // Uses <= where the pending check in maybeConnectPendingScannedDevice uses >, so both
        // treat the exact deadline instant as still pending.
        if (!pendingId.isNullOrEmpty() && System.currentTimeMillis() <= pendingAutoConnectDeadlineMs) {
            val pendingKeys = setOf(
                normalizeBleKey(pendingAutoConnectId),
                normalizeBleKey(pendingAutoConnectAddress),
            ).filter { it.isNotEmpty() }.toSet()
            val scanKeys = setOf(
                normalizeBleKey(device.bleMac),
                normalizeBleKey(device.bleDeviceId),
                normalizeBleKey(device.rawDataFlag),
            ).filter { it.isNotEmpty() }.toSet()
            if (pendingKeys.any { scanKeys.contains(it) }) return true
            if (scanDeviceMatchesActiveTarget(device.bleMac, device)) return true
        }
        return false
    }

    private fun bytesToAscii(bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) return ""
        val builder = StringBuilder(bytes.size)
        for (b in bytes) {
            // Byte is signed, so masking maps it into 0..255. For example, byte -1 becomes 255 and
            // is replaced by a space. The output length always equals the input length.
            val code = b.toInt() and 0xff
            // Printable ASCII is kept; everything else becomes a space.
            if (code in 32 until 127) {
                builder.append(code.toChar())
            } else {
                builder.append(' ')
            }
        }
        return builder.toString()
    }

    private fun looksLikeSy02SystemScan(
        name: String?,
        address: String?,
        recordText: String?,
        recordHex: String?,
    ): Boolean {
        if (Sy02DeviceIdentity.isAdvertisedName(name)) return true
        val boundAddress = restoreTargetFromAnyPrefs()?.third?.takeIf { looksLikeBleMac(it) }
        return Sy02DeviceIdentity.matchesBoundAddress(boundAddress, address, recordText, recordHex)
    }

    /**
     * Requires a user-initiated request and an SY02 advertised name. Blank keys are dropped before
     * comparing, so two empty identifiers never count as a match.
     */
    internal fun shouldUseAggressiveSy02ScanConnect(
        userInitiated: Boolean,
        scannedName: String?,
        requestedId: String?,
        requestedAddressHint: String?,
        scannedMac: String?,
        scannedDeviceId: String?,
        scannedRawDataFlag: String?,
    ): Boolean {
        if (!userInitiated || !isSy02ScanName(scannedName)) return false
        val requestedKeys = setOf(
            normalizeBleKey(requestedId),
            normalizeBleKey(requestedAddressHint),
        ).filter { it.isNotEmpty() }.toSet()
        if (requestedKeys.isEmpty()) return false
        val scannedKeys = setOf(
            normalizeBleKey(scannedMac),
            normalizeBleKey(scannedDeviceId),
            normalizeBleKey(scannedRawDataFlag),
        ).filter { it.isNotEmpty() }.toSet()
        return scannedKeys.any { requestedKeys.contains(it) }
    }

    /**
     * Lookup order is: raw scan identifiers as map keys (trimmed, not normalized), then the id or
     * address hint, then a pass over every cached device. Each candidate must pass the
     * aggressive-connect check with userInitiated set to true.
     */
    private fun cachedScanDeviceForUserSy02Connect(
        id: String,
        addressHint: String,
        bleMac: String = "",
        bleDeviceId: String = "",
        rawDataFlag: String = "",
    ): BleDevice? {
        val byScanKey = listOf(bleMac, bleDeviceId, rawDataFlag)
            .map { it.trim() }
            .firstNotNullOfOrNull { scannedBleDevices[it] }
        if (shouldUseAggressiveSy02ScanConnect(
                true,
                byScanKey?.bleName,
                id,
                addressHint,
                byScanKey?.bleMac,
                byScanKey?.bleDeviceId,
                byScanKey?.rawDataFlag
            )
        ) {
            return byScanKey
        }
        val byId = scannedBleDevices[id] ?: scannedBleDevices[addressHint]
        if (shouldUseAggressiveSy02ScanConnect(
                true,
                byId?.bleName,
                id,
                addressHint,
                byId?.bleMac,
                byId?.bleDeviceId,
                byId?.rawDataFlag
            )
        ) {
            return byId
        }
        val requestedKeys = setOf(
            normalizeBleKey(id),
            normalizeBleKey(addressHint),
        ).filter { it.isNotEmpty() }.toSet()
        // With no usable requested key no cached device can match, so the pass over all values is
        // skipped.
        if (requestedKeys.isEmpty()) return null
        return scannedBleDevices.values.firstOrNull { device ->
            shouldUseAggressiveSy02ScanConnect(
                true,
                device.bleName,
                id,
                addressHint,
                device.bleMac,
                device.bleDeviceId,
                device.rawDataFlag
            )
        }
    }

    /**
     * Both the requested name and the cached device name must be SY02 names. Any of the five
     * requested keys may match any of the device's three.
     */
    private fun cachedScanDeviceForUserScanPageConnect(
        id: String?,
        addressHint: String?,
        name: String?,
        bleMac: String = "",
        bleDeviceId: String = "",
        rawDataFlag: String = "",
    ): BleDevice? {
        if (!isSy02ScanName(name)) return null
        val requestedKeys = listOf(id, addressHint, bleMac, bleDeviceId, rawDataFlag)
            .map { normalizeBleKey(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        if (requestedKeys.isEmpty()) return null
        return scannedBleDevices.values.firstOrNull { device ->
            isSy02ScanName(device.bleName) &&
                listOf(device.bleMac, device.bleDeviceId, device.rawDataFlag)
                    .map { normalizeBleKey(it) }
                    .any { requestedKeys.contains(it) }
        }
    }

    /**
     * Maps enabled to 1 and disabled to 0. Returns false instead of throwing if the SDK call
     * fails, logging the message or the exception class name.
     */
    private fun setMuslimCountRememberSwitch(enabled: Boolean, reason: String): Boolean {
        return try {
            DHBleSdk.deviceRememberSwitch(if (enabled) 1 else 0)
            emitDebugLog(
                "rw_device_remember_switch",
                mapOf("enabled" to enabled, "reason" to reason)
            )
            true
        } catch (e: Exception) {
            emitDebugLog(
                "rw_device_remember_switch_failed",
                mapOf(
                    "reason" to reason,
                    "error" to (e.message ?: e.javaClass.simpleName)
                )
            )
            false
        }
    }
}
