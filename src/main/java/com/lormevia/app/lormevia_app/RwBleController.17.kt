package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    @Volatile
    private var activeConnectUserInitiated = false
    @Volatile
    private var connectInFlight = false
    @Volatile
    private var connectionEpoch = 0L
    @Volatile
    private var connectionRecoveryAttempts = 0
    @Volatile
    private var connectionRecoveryScheduled = false
    @Volatile
    private var connectionRecoveryToken = 0
    @Volatile
    private var rwScanCallbackCount = 0
    @Volatile
    private var rwScanDeadlineMs = 0L
    @Volatile
    private var rwScanSessionId = 0L
    @Volatile
    private var rwScanning = false
    @Volatile
    private var rwSystemScanCallbackCount = 0
    @Volatile
    private var transportConnected = false
    /**
     * Delayed scan restarts and the takeover connect are posted to the main looper.
     */
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()

    override fun onScanDevice(device: BleDevice?) {
        val sdkDevice = device ?: return
        // Every non-null callback is counted, including devices ignored below.
        rwScanCallbackCount += 1
        val displayName = sdkDevice.bleName.orEmpty()
        recordSy02NativeBleEvidence(
            "ScanDeviceCallback.onScanDevice",
            mapOf(
                "BleDevice.bleName" to displayName,
                "BleDevice.bleMac" to sdkDevice.bleMac.orEmpty(),
                "BleDevice.bleDeviceId" to sdkDevice.bleDeviceId.orEmpty(),
                "BleDevice.rawDataFlag" to sdkDevice.rawDataFlag.orEmpty(),
                "BleDevice.bleRssi" to sdkDevice.bleRssi,
                "callbackCount" to rwScanCallbackCount,
            ),
        )
        emitDebugLog(
            "rw_scan_native_callback",
            mapOf(
                "sessionId" to rwScanSessionId,
                "callbacks" to rwScanCallbackCount,
                "name" to sdkDevice.bleName.orEmpty(),
                "bleMac" to sdkDevice.bleMac.orEmpty(),
                "bleDeviceId" to sdkDevice.bleDeviceId.orEmpty(),
                "rawDataFlag" to sdkDevice.rawDataFlag.orEmpty(),
                "rssi" to sdkDevice.bleRssi,
                "scanning" to rwScanning,
            ),
        )
        // Non-SY02 devices are logged but never cached, tracked or reported.
        if (!looksLikeSy02SdkDevice(sdkDevice)) {
            emitDebugLog(
                "rw_scan_native_callback_ignored",
                mapOf(
                    "sessionId" to rwScanSessionId,
                    "reason" to "not_sy02",
                    "name" to sdkDevice.bleName.orEmpty(),
                    "bleMac" to sdkDevice.bleMac.orEmpty(),
                    "bleDeviceId" to sdkDevice.bleDeviceId.orEmpty(),
                    "rawDataFlag" to sdkDevice.rawDataFlag.orEmpty(),
                    "callbacks" to rwScanCallbackCount,
                ),
            )
            return
        }

        // Cache key: MAC first, then the SDK device id, then the raw data flag.
        val cacheKey = sdkDevice.bleMac?.takeIf { it.isNotBlank() }
            ?: sdkDevice.bleDeviceId?.takeIf { it.isNotBlank() }
            ?: sdkDevice.rawDataFlag?.takeIf { it.isNotBlank() }
            ?: run {
                emitDebugLog(
                    "rw_scan_native_callback_ignored",
                    mapOf(
                        "sessionId" to rwScanSessionId,
                        "reason" to "blank_identity",
                        "name" to sdkDevice.bleName.orEmpty(),
                        "callbacks" to rwScanCallbackCount,
                    ),
                )
                return
            }
        val vendorIdentity = rememberSy02ScanIdentity(sdkDevice)
        rememberSystemScanEvidence(cacheKey, sdkDevice)
        // The same BleDevice is stored under every non-blank identifier, so a lookup by MAC,
        // device id or raw data flag finds it.
        scannedBleDevices[cacheKey] = sdkDevice
        sdkDevice.bleMac?.takeIf { it.isNotBlank() }?.let { scannedBleDevices[it] = sdkDevice }
        sdkDevice.bleDeviceId?.takeIf { it.isNotBlank() }?.let { scannedBleDevices[it] = sdkDevice }
        sdkDevice.rawDataFlag?.takeIf { it.isNotBlank() }?.let { scannedBleDevices[it] = sdkDevice }
        // Device state is keyed only by cacheKey, and getOrPut keeps one state across repeated
        // callbacks for the same device.
        val device = devices.getOrPut(cacheKey) {
            RwDeviceState(
                id = cacheKey,
                name = normalizedRwDisplayName(sdkDevice.bleName),
                addressHint = sdkDevice.bleMac ?: cacheKey,
            )
        }
        // When validRwDisplayName yields null, the earlier name is kept.
        device.name = validRwDisplayName(sdkDevice.bleName) ?: device.name
        // The hint prefers the MAC, then the existing hint, then cacheKey if that hint is blank.
        device.addressHint = sdkDevice.bleMac ?: device.addressHint.ifBlank { cacheKey }
        // This takes the scan's value as is, including null.
        device.bleMac = sdkDevice.bleMac
        device.bleDeviceId = vendorIdentity.bleDeviceId.takeIf { it.isNotBlank() }
        device.rawDataFlag = vendorIdentity.rawDataFlag.takeIf { it.isNotBlank() }
        // When this returns true, no scan_result event is sent for this callback.
        if (maybeConnectPendingScannedDevice(sdkDevice, cacheKey, "vendor_sdk_scan", true)) {
            return
        }
        sendEvent(
            "scan_result",
            mapOf(
                "id" to cacheKey,
                "name" to device.name,
                "addressHint" to device.addressHint,
                "rssi" to sdkDevice.bleRssi,
                "bleMac" to vendorIdentity.bleMac,
                "bleDeviceId" to vendorIdentity.bleDeviceId,
                "rawDataFlag" to vendorIdentity.rawDataFlag,
            ),
        )
    }

    override fun onScanFinish() {
        val sessionId = rwScanSessionId
        // This is negative once the deadline has passed, and a large negative value when the
        // deadline was cleared to 0, so neither case restarts.
        val remainingMs = rwScanDeadlineMs - System.currentTimeMillis()
        recordSy02NativeBleEvidence(
            "ScanDeviceCallback.onScanFinish",
            mapOf(
                "sessionId" to sessionId,
                "ScanDeviceCallback.count" to rwScanCallbackCount,
                "ScanCallback.count" to rwSystemScanCallbackCount,
            ),
        )
        emitDebugLog(
            "rw_scan_native_finish",
            mapOf(
                "sessionId" to sessionId,
                "remainingMs" to remainingMs,
                "callbacks" to rwScanCallbackCount,
                "systemCallbacks" to rwSystemScanCallbackCount,
                "cachedKeys" to scannedBleDevices.size,
                "scanning" to rwScanning,
            ),
        )
        // A restart happens only with more than 700 ms left. For example, with a deadline 10,000
        // ms after start and a finish at 9,500 ms, 500 ms remain, so the session finishes instead.
        if (rwScanning && remainingMs > 700L) {
            emitDebugLog(
                "rw_scan_finish_restart",
                mapOf(
                    "sessionId" to sessionId,
                    "remainingMs" to remainingMs,
                    "callbacks" to rwScanCallbackCount,
                ),
            )
            // Restart the vendor scan while the same session still has time left.
            mainHandler.postDelayed({
                // The session can end, be replaced or run past its deadline during the 220 ms
                // delay; without this check a stale restart would rescan for a session that is
                // already over.
                if (!rwScanning || rwScanSessionId != sessionId || System.currentTimeMillis() >= rwScanDeadlineMs) {
                    return@postDelayed
                }
                try {
                    bootstrapScanService("scan_restart", sessionId)
                    emitDebugLog(
                        "rw_scan_native_restart_request",
                        mapOf(
                            "sessionId" to sessionId,
                            "remainingMs" to (rwScanDeadlineMs - System.currentTimeMillis()),
                            "callbacks" to rwScanCallbackCount,
                            "systemCallbacks" to rwSystemScanCallbackCount,
                        ),
                    )
                    recordSy02NativeBleEvidence(
                        "ScanBleService.startScan",
                        mapOf("enable" to true, "filter" to "null", "sessionId" to sessionId, "reason" to "onScanFinish_restart"),
                    )
                    ScanBleService.getService().startScan(true, null)
                    scheduleSystemFallbackScan(sessionId)
                    sendEvent(
                        "scan_state",
                        mapOf(
                            "state" to "started",
                            "vendor" to "rw",
                            "sessionId" to sessionId,
                            "restart" to true,
                        ),
                    )
                } catch (error: Throwable) {
                    // Clearing both flags on a failed restart means a later onScanFinish finishes
                    // the session instead of scheduling another restart.
                    rwScanning = false
                    rwScanDeadlineMs = 0L
                    sendEvent(
                        "scan_state",
                        mapOf(
                            "state" to "failed",
                            "vendor" to "rw",
                            "sessionId" to sessionId,
                            "reason" to (error.message ?: error.javaClass.simpleName),
                        ),
                    )
                }
            }, 220L)
            return
        }
        if (rwScanCallbackCount == 0) {
            emitDebugLog(
                "rw_scan_native_no_callbacks",
                mapOf("sessionId" to sessionId, "systemCallbacks" to rwSystemScanCallbackCount),
            )
        }
        // The scanning flag and deadline are cleared before the fallback scan stops, so a pending
        // restart for this session exits at its guard.
        rwScanning = false
        rwScanDeadlineMs = 0L
        stopSystemFallbackScan(sessionId)
        sendEvent(
            "scan_state",
            mapOf(
                "state" to "finished",
                "vendor" to "rw",
                "sessionId" to sessionId,
                "callbacks" to rwScanCallbackCount,
                "systemCallbacks" to rwSystemScanCallbackCount,
            ),
        )
    }

    override fun onError(errorCode: Int, error: Exception?) {
        recordSy02NativeBleEvidence(
            "ScanDeviceCallback.onError",
            mapOf(
                "errorCode" to errorCode,
                "Exception.getMessage" to error?.message.orEmpty(),
                "sessionId" to rwScanSessionId,
            ),
        )
        emitDebugLog(
            "rw_scan_native_error",
            mapOf(
                "sessionId" to rwScanSessionId,
                "errorCode" to errorCode,
                "reason" to (error?.message.orEmpty()),
                "callbacks" to rwScanCallbackCount,
                "systemCallbacks" to rwSystemScanCallbackCount,
            ),
        )
        // An error ends the session at once, whatever time remains; unlike onScanFinish it never
        // restarts.
        rwScanning = false
        rwScanDeadlineMs = 0L
        stopSystemFallbackScan(rwScanSessionId)
        sendEvent(
            "scan_state",
            mapOf(
                "state" to "failed",
                "vendor" to "rw",
                "sessionId" to rwScanSessionId,
                "error" to errorCode,
                "reason" to (error?.message.orEmpty()),
            ),
        )
    }

    fun connectApi(
        id: String,
        name: String,
        addressHint: String = id,
        userInitiated: Boolean,
        bleMac: String = "",
        bleDeviceId: String = "",
        rawDataFlag: String = "",
        allowPersistedDirectFallback: Boolean = false,
    ): Map<String, Any> {
        val trimmed = id.trim()
        if (trimmed.isBlank()) {
            return mapOf("accepted" to false, "reason" to "blank_target", "vendor" to "rw")
        }
        val requestedName = normalizedRwDisplayName(name)
        // A blank hint falls back to the trimmed id.
        val requestedHint = addressHint.trim().ifBlank { trimmed }
        // Only automatic requests must match the active target; user-initiated requests skip this
        // check.
        if (!userInitiated && !matchesActiveRwTarget(trimmed, requestedHint)) {
            emitDebugLog(
                "rw_connect_api_reject",
                mapOf(
                    "id" to trimmed,
                    "name" to requestedName,
                    "addressHint" to requestedHint,
                    "reason" to "active_target_mismatch",
                    "activeKeys" to activeRwTargetKeys().joinToString(","),
                ),
            )
            return mapOf("accepted" to false, "reason" to "active_target_mismatch", "vendor" to "rw")
        }
        emitDebugLog(
            "rw_connect_api_accept",
            mapOf(
                "id" to trimmed,
                "name" to requestedName,
                "addressHint" to requestedHint,
                "userInitiated" to userInitiated,
                "bleMac" to bleMac,
                "bleDeviceId" to bleDeviceId,
                "rawDataFlag" to rawDataFlag,
            ),
        )
        connect(
            trimmed,
            requestedName,
            requestedHint,
            userInitiated,
            bleMac,
            bleDeviceId,
            rawDataFlag,
            allowScanMatchWait = true,
            allowVerifiedDirectConnect = userInitiated || allowPersistedDirectFallback,
        )
        // "accepted" means the request was passed to connect; it does not report whether a link
        // was made.
        return mapOf(
            "accepted" to true,
            "id" to trimmed,
            "name" to requestedName,
            "addressHint" to requestedHint,
            "vendor" to "rw",
        )
    }

    /**
     * Cancels any automatic connection work, tears down the current session and starts a
     * user-initiated connect 800 ms later.
     */
    private fun takeOverAutomaticConnectionForUser(
        id: String,
        name: String,
        addressHint: String,
        bleMac: String,
        bleDeviceId: String,
        rawDataFlag: String,
        allowScanMatchWait: Boolean,
        allowVerifiedDirectConnect: Boolean,
    ) {
        // The token changes, and the recovery flag and attempt count reset, so recovery state from
        // before the takeover no longer applies.
        connectionRecoveryToken += 1
        connectionRecoveryScheduled = false
        connectionRecoveryAttempts = 0
        resetVerifiedDirectBudget("manual_takeover")
        resetPendingAutoConnect()
        try {
            // A failing stopScan is ignored so the takeover still goes on.
            ScanBleService.getService().stopScan()
        } catch (_: Throwable) {
        }
        stopSystemFallbackScan(rwScanSessionId)
        // The previous epoch and flags are captured before they are reset below, so the log shows
        // what was cancelled.
        val entry = mapOf(
            "id" to id,
            "previousEpoch" to connectionEpoch,
            "previousConnectInFlight" to connectInFlight,
            "previousTransportConnected" to transportConnected,
            "previousUserInitiated" to activeConnectUserInitiated,
            "action" to "cancel_auto_then_start_user_session",
        )
        recordSy02NativeBleEvidence("manual_connect_takeover", entry)
        emitDebugLog("rw_manual_connect_takeover", entry)
        disconnectWithReason("manual_takeover_automatic_session", id)
        // The connection flags are cleared only after disconnectWithReason has run.
        connectInFlight = false
        transportConnected = false
        activeConnectUserInitiated = false
        resetPostConnectSessionState()
        // The device is marked connecting and busy at once, although the new connect starts only
        // after the delay.
        devices[id]?.apply {
            connected = false
            status = "connecting"
            busy = true
            emitDeviceState(this)
        }
        updateConnectingUiStatus(id)
        // The new connect always runs with userInitiated set to true, so it is not checked against
        // the active target.
        mainHandler.postDelayed({
            connect(
                id,
                name,
                addressHint,
                true,
                bleMac,
                bleDeviceId,
                rawDataFlag,
                allowScanMatchWait,
                allowVerifiedDirectConnect,
            )
        }, 800L)
    }

}
