package com.lormevia.app.lormevia_app

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02DeviceIdentity
import com.lormevia.app.lormevia_app.sy02.Sy02IdentitySource
import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class RwBleController(
    private val context: Context,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    companion object {
        private const val POST_RESET_SCAN_DELAY_MS = 800L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so work submitted here runs one task at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("rw_ble_state", Context.MODE_PRIVATE)

    /**
     * Missing key gives ""; the value is trimmed and lowercased for comparison.
     */
    private fun activeNativeVendor(): String =
        context.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
            .getString("active_vendor", "")
            ?.trim()
            ?.lowercase()
            .orEmpty()

    private fun activeFlutterVendor(): String {
        val flutterPrefs = flutterPrefs()
        // The most recently stored per-user active vendor wins; otherwise fall back to the
        // stored last-connected device records, newest first.
        val currentVendorKey = flutterPrefs.all.entries
            .filter { it.key.startsWith("flutter.general.device.active_vendor.user.") }
            .map { it.value }
            .filterIsInstance<String>()
            .lastOrNull { it.trim().isNotEmpty() }
        val currentVendor = currentVendorKey?.trim()?.lowercase().orEmpty()
        // Only "f01", "rw" and "sr09" are accepted. Any other stored value falls through to the
        // last-connected records.
        if (currentVendor in setOf("f01", "rw", "sr09")) return currentVendor

        val lastConnectedJsons = flutterPrefs.all.entries
            .filter { (key, _) ->
                key.startsWith("flutter.general.device.last_connected_json.user.")
                    || key == "flutter.general.device.last_connected_json"
            }
            .map { it.value }
            .filterIsInstance<String>()
        // Malformed JSON records are skipped rather than failing the lookup.
        for (lastConnectedJson in lastConnectedJsons.asReversed()) {
            try {
                val vendor = JSONObject(lastConnectedJson).optString("vendor", "").trim().lowercase()
                if (vendor in setOf("f01", "rw", "sr09")) return vendor
            } catch (_: Throwable) {
            }
        }
        // Empty when no source names a known vendor.
        return ""
    }

    private fun isF01ActiveVendor(): Boolean {
        val effectiveVendor = resolveActiveBleVendor(
            activeNativeVendor(),
            activeFlutterVendor(),
        )
        // Any non-blank vendor other than "rw" counts here, including "sr09".
        return effectiveVendor.isNotBlank() && effectiveVendor != "rw"
    }

    @Volatile
    private var pendingAutoConnectId: String? = null

    @Volatile
    private var pendingAutoConnectDeadlineMs: Long = 0L

    @Volatile
    private var rwScanning: Boolean = false

    @Volatile
    private var rwScanSessionId: Long = 0L

    @Volatile
    private var rwSystemScanner: BluetoothLeScanner? = null

    @Volatile
    private var rwSystemScanCallback: ScanCallback? = null

    @Volatile
    private var rwScanCallbackCount: Int = 0

    /**
     * Keyed by BLE identifiers; cleared together with the identity and evidence maps on a full
     * reset.
     */
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()

    private val scannedSy02Identities = ConcurrentHashMap<String, Sy02ScanIdentity>()

    private val systemScanEvidenceAtMs = ConcurrentHashMap<String, Long>()

    @Volatile
    private var rwScanDeadlineMs: Long = 0L

    @Volatile
    private var connectInFlight: Boolean = false

    @Volatile
    private var connectionEpoch: Long = 0L

    @Volatile
    private var connectionRecoveryScheduled: Boolean = false

    @Volatile
    private var activeConnectUserInitiated: Boolean = false

    @Volatile
    private var lastSdkRuntimeResetAtMs: Long = 0L

    @Volatile
    private var sdkRuntimeResetInFlight: Boolean = false

    @Volatile
    private var connectionRecoveryAttempts: Int = 0

    @Volatile
    private var connectionRecoveryToken: Int = 0

    private var currentDeviceId: String? = null

    private var currentDevice: BleDevice? = null

    private fun resetSdkRuntimeForReconnect(
        reason: String,
        id: String,
        disconnectTransport: Boolean,
        foregroundRecovery: Boolean,
        userInitiated: Boolean,
        connectionStatus: String,
    ): Boolean {
        // A blank target returns false before any state is touched.
        if (id.isBlank()) {
            emitDebugLog(
                "rw_sdk_runtime_reset_skip",
                mapOf(
                    "reason" to reason,
                    "skipReason" to "blank_target",
                )
            )
            return false
        }
        val now = System.currentTimeMillis()
        // With no earlier reset, the elapsed time is Long.MAX_VALUE so any throttle window passes;
        // the skip log reports it as -1.
        val elapsedSinceReset = if (lastSdkRuntimeResetAtMs > 0L) {
            now - lastSdkRuntimeResetAtMs
        } else {
            Long.MAX_VALUE
        }
        if (!shouldResetRwSdkRuntime(
                foregroundRecovery,
                userInitiated,
                connectionStatus,
                sdkRuntimeResetInFlight,
                elapsedSinceReset,
            )
        ) {
            emitDebugLog(
                "rw_sdk_runtime_reset_skip",
                mapOf(
                    "reason" to reason,
                    "id" to id,
                    "connectionStatus" to connectionStatus,
                    "foregroundRecovery" to foregroundRecovery,
                    "userInitiated" to userInitiated,
                    "inFlight" to sdkRuntimeResetInFlight,
                    "elapsedMs" to if (elapsedSinceReset == Long.MAX_VALUE) -1L else elapsedSinceReset,
                )
            )
            // A throttled or disallowed reset returns true, so callers treat "not needed now" as
            // success; only a blank target, a thrown error or a failed bootstrap return false.
            return true
        }
        // Set before any state is torn down and cleared in `finally` on every exit path, including
        // the early `return false` in the catch, so a throwing reset never leaves later resets
        // skipped.
        sdkRuntimeResetInFlight = true
        // Each reset gets a token one higher than the last, so a value captured before this point
        // no longer equals connectionRecoveryToken.
        val resetToken = connectionRecoveryToken + 1
        connectionRecoveryToken = resetToken
        connectionRecoveryScheduled = false
        connectionRecoveryAttempts = 0
        connectInFlight = false
        activeConnectUserInitiated = false
        resetPendingAutoConnect()
        resetPostConnectSessionState()
        try {
            // A failing vendor stopScan is ignored so the rest of the reset still runs.
            ScanBleService.getService().stopScan()
        } catch (_: Throwable) { }
        var initialized = false
        try {
            stopSystemFallbackScan(rwScanSessionId)
            rwScanning = false
            rwScanDeadlineMs = 0L
            scannedBleDevices.clear()
            scannedSy02Identities.clear()
            systemScanEvidenceAtMs.clear()
            emitDebugLog(
                "rw_sdk_runtime_reset_start",
                mapOf(
                    "reason" to reason,
                    "id" to id,
                    "disconnectTransport" to disconnectTransport,
                    "resetToken" to resetToken,
                )
            )
            recordSy02NativeBleEvidence(
                "sdk_runtime_reset_start",
                mapOf(
                    "reason" to reason,
                    "connectionEpoch" to connectionEpoch,
                    "result" to "started",
                )
            )
            // Without a transport disconnect only the device reference is dropped; the link itself
            // is left alone.
            if (disconnectTransport) {
                disconnectWithReason(
                    "sdk_runtime_reset_$reason",
                    id,
                )
            } else {
                currentDevice = null
            }
            try {
                // Blocks the calling thread for 800 ms between teardown and bootstrap. On
                // interrupt the flag is restored and the reset still continues.
                Thread.sleep(POST_RESET_SCAN_DELAY_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            initialized = bootstrapScanService(
                "sdk_runtime_reset_$reason",
                startScanNow = true
            )
            if (initialized) {
                currentDevice = null
                // The id is known to be non-blank here, so currentDeviceId becomes the reset
                // target.
                currentDeviceId = id.ifBlank { currentDeviceId }
                // Stamped only when bootstrap succeeds, so a failed reset does not start a new
                // throttle window.
                lastSdkRuntimeResetAtMs = System.currentTimeMillis()
            }
            emitDebugLog(
                "rw_sdk_runtime_reset_done",
                mapOf(
                    "reason" to reason,
                    "id" to id,
                    "initialized" to initialized,
                    "settleMs" to POST_RESET_SCAN_DELAY_MS,
                    "resetToken" to resetToken,
                )
            )
            recordSy02NativeBleEvidence(
                "sdk_runtime_reset_done",
                mapOf(
                    "reason" to reason,
                    "connectionEpoch" to connectionEpoch,
                    "result" to initialized,
                )
            )
        } catch (error: Throwable) {
            recordSy02NativeBleEvidence(
                "sdk_runtime_reset_failed",
                mapOf(
                    "reason" to reason,
                    "connectionEpoch" to connectionEpoch,
                    "result" to (error.message ?: error::class.java.simpleName),
                )
            )
            emitDebugLog(
                "rw_sdk_runtime_reset_failed",
                mapOf(
                    "reason" to reason,
                    "id" to id,
                    "error" to (error.message ?: error::class.java.simpleName),
                    "resetToken" to resetToken,
                )
            )
            return false
        } finally {
            sdkRuntimeResetInFlight = false
        }
        return initialized
    }

    private fun rebuildSdkRuntimeInsideRecovery(
        reason: String,
        id: String,
    ): Boolean {
        // Returns false at once instead of waiting when a full reset or another rebuild holds the
        // flag. Unlike the full reset, this leaves scan caches, pending auto-connect and recovery
        // counters untouched.
        if (sdkRuntimeResetInFlight) return false
        sdkRuntimeResetInFlight = true
        var initialized = false
        try {
            try {
                ScanBleService.getService().stopScan()
            } catch (_: Throwable) { }
            stopSystemFallbackScan(rwScanSessionId)
            // Dropped before bootstrap so no stale device reference outlives the rebuilt runtime.
            currentDevice = null
            initialized = bootstrapScanService(
                "bounded_recovery_$reason",
                startScanNow = true,
            )
            if (initialized) {
                lastSdkRuntimeResetAtMs = System.currentTimeMillis()
            }
            emitDebugLog(
                "rw_sdk_runtime_rebuilt_for_recovery",
                mapOf(
                    "id" to id,
                    "reason" to reason,
                    "initialized" to initialized,
                )
            )
        } catch (error: Throwable) {
            emitDebugLog(
                "rw_sdk_runtime_rebuild_recovery_failed",
                mapOf(
                    "id" to id,
                    "reason" to reason,
                    "error" to (error.message ?: error::class.java.simpleName),
                )
            )
            return false
        } finally {
            sdkRuntimeResetInFlight = false
        }
        return initialized
    }

    // Falls back to the system scanner when the vendor scan (or a pending auto-connect)
    // is still waiting after a short grace period and no system scan is running yet.
    private fun scheduleSystemFallbackScan(
        sessionId: Long,
        pendingTargetId: String? = null,
        pendingDeadlineMs: Long = 0L,
    ) {
        // Waits 1800 ms on the main looper, then hops to the executor so the checks below run in
        // order with other executor work.
        mainHandler.postDelayed({
            executor.execute {
                // At most one system fallback scanner runs at a time.
                if (rwSystemScanner != null || rwSystemScanCallback != null) return@execute
                if (pendingTargetId == null) {
                    // Skipped if the scan stopped, a newer session replaced this one, or the
                    // vendor scan has already delivered callbacks.
                    if (!rwScanning || rwScanSessionId != sessionId || rwScanCallbackCount != 0) {
                        return@execute
                    }
                } else {
                    val pendingId = pendingAutoConnectId?.trim() ?: return@execute
                    // Equality on the deadline means a re-armed auto-connect, even for the same
                    // target, makes this older callback do nothing.
                    if (!pendingId.equals(pendingTargetId, ignoreCase = true) ||
                        pendingAutoConnectDeadlineMs != pendingDeadlineMs ||
                        System.currentTimeMillis() >= pendingDeadlineMs
                    ) {
                        return@execute
                    }
                }
                emitDebugLog(
                    "rw_system_scan_fallback_start",
                    mapOf(
                        "sessionId" to sessionId,
                        "pendingTargetId" to (pendingTargetId ?: ""),
                        "vendorCallbacks" to rwScanCallbackCount,
                    )
                )
                startSystemFallbackScan(sessionId)
            }
        }, 1800L)
    }

    /**
     * Null becomes "". For example, " AA:BB-CC " gives "aabbcc", so the colon and dash forms of an
     * address match.
     */
    private fun normalizeBleKey(value: String?): String {
        return value
            ?.trim()
            ?.lowercase()
            ?.replace(":", "")
            ?.replace("-", "")
            .orEmpty()
    }

    /**
     * If the advertisement cannot be parsed, a raw identity is built from the scan fields so the
     * device is still cached.
     */
    private fun rememberSy02ScanIdentity(device: BleDevice): Sy02ScanIdentity {
        val parsed = Sy02DeviceIdentity.parseAdvertisement(
            name = normalizedRwDisplayName(device.bleName),
            bleMac = device.bleMac,
            rawDataFlag = device.rawDataFlag,
            rssi = device.bleRssi,
            source = Sy02IdentitySource.VENDOR_SCAN,
        ) ?: Sy02ScanIdentity(
            name = normalizedRwDisplayName(device.bleName),
            bleMac = device.bleMac?.trim().orEmpty(),
            bleDeviceId = device.bleDeviceId?.trim().orEmpty(),
            rawDataFlag = device.rawDataFlag?.trim().orEmpty(),
            rssi = device.bleRssi,
            source = Sy02IdentitySource.VENDOR_SCAN,
        )
        rememberSy02ScanIdentity(parsed)
        return parsed
    }

    private fun rememberSy02ScanIdentity(identity: Sy02ScanIdentity) {
        // One identity is stored under each of its normalized keys. A later scan sharing a key
        // overwrites the earlier entry.
        identity.normalizedKeys().forEach { key -> scannedSy02Identities[key] = identity }
    }

    private fun persistVerifiedSy02Identity(identity: Sy02ScanIdentity, reason: String): Boolean {
        val persisted = Sy02DeviceIdentity.verifiedIdentity(
            name = identity.name,
            bleMac = identity.bleMac,
            bleDeviceId = identity.bleDeviceId,
            rawDataFlag = identity.rawDataFlag,
            rssi = identity.rssi,
            source = Sy02IdentitySource.PERSISTED_VERIFIED,
        ) ?: return false
        prefs().edit()
            .putString("last_ble_mac", persisted.bleMac)
            .putString("last_ble_device_id", persisted.bleDeviceId)
            .putString("last_raw_data_flag", persisted.rawDataFlag)
            .putBoolean("last_identity_verified", true)
            .apply()
        emitDebugLog(
            "rw_identity_persisted",
            mapOf(
                "reason" to reason,
                "bleMac" to persisted.bleMac,
                "bleDeviceId" to persisted.bleDeviceId,
                "source" to identity.source.name,
            )
        )
        return true
    }

    private fun persistedSy02IdentityForTarget(
        id: String,
        addressHint: String?,
    ): Sy02ScanIdentity? {
        val saved = prefs()
        // Only an identity explicitly marked verified is loaded, whatever else is stored.
        if (!saved.getBoolean("last_identity_verified", false)) return null
        val identity = Sy02DeviceIdentity.verifiedIdentity(
            name = saved.getString("last_name", "SY02"),
            bleMac = saved.getString("last_ble_mac", null),
            bleDeviceId = saved.getString("last_ble_device_id", null),
            rawDataFlag = saved.getString("last_raw_data_flag", null),
            source = Sy02IdentitySource.PERSISTED_VERIFIED,
        ) ?: return null
        // Blank id and hint leave no targets, and then the saved identity is returned unchecked.
        // Otherwise one of its keys must match id or hint.
        val targets = setOf(normalizeBleKey(id), normalizeBleKey(addressHint))
            .filter { it.isNotEmpty() }
            .toSet()
        if (targets.isNotEmpty() && identity.normalizedKeys().none { it in targets }) return null
        return identity
    }

    private fun suppliedVerifiedSy02Identity(
        name: String?,
        addressHint: String?,
        explicitMac: String,
        deviceId: String?,
        rawDataFlag: String?,
    ): Sy02ScanIdentity? = Sy02DeviceIdentity.verifiedIdentity(
            name = normalizedRwDisplayName(name),
            bleMac = explicitMac.takeIf { it.isNotBlank() } ?: addressHint,
            bleDeviceId = deviceId,
            rawDataFlag = rawDataFlag,
            source = Sy02IdentitySource.PERSISTED_VERIFIED,
        )

    private fun resolveSy02ScanIdentity(
        id: String?,
        addressHint: String?,
        explicitMac: String?,
        explicitDeviceId: String?,
        explicitRawDataFlag: String?,
        cachedDevice: BleDevice?,
    ): Sy02ScanIdentity? {
        // Order sets priority. Explicit ids come first and cached-device fields last; the first
        // key found in the scan cache wins.
        val candidates = listOf(
            explicitDeviceId,
            explicitMac,
            addressHint,
            id,
            explicitRawDataFlag,
            cachedDevice?.bleDeviceId,
            cachedDevice?.bleMac,
            cachedDevice?.rawDataFlag,
        )
        return candidates
            .map(::normalizeBleKey)
            .filter { it.isNotEmpty() }
            .firstNotNullOfOrNull { scannedSy02Identities[it] }
    }

}
