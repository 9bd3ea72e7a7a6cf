package com.lormevia.app.lormevia_app

import android.content.Context
import android.util.Log
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class RwBleController(
    private val context: Context,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    companion object {
        private const val TAG = "RwBleController"

        // Fires when a realtime measurement runs past its timeout. Blood pressure and HRV
        // time out even after a first sample; the others only while no sample has arrived.
        fun checkRealtimeTimeout(
            controller: RwBleController,
            type: String,
            publicType: String,
            sdkMode: Byte,
            timeoutMs: Long,
        ) {
            // The sets are keyed by publicType, but the state message is sent with the raw type.
            val isAuxiliary = type == "blood_pressure" || type == "hrv"
            val hasFirstSample = controller.realtimeFirstSampleSeen.contains(publicType)
            // Exits when the measurement is no longer active, so a timer that fires after a stop
            // or an earlier timeout does nothing. For the other types, a first sample means the
            // measurement is running, so no timeout applies.
            if (!controller.activeRealtimeMeasurements.contains(publicType) || (!isAuxiliary && hasFirstSample)) {
                return
            }
            // Both sets are cleared before the device is told to stop, so a second check for the
            // same type returns early.
            controller.activeRealtimeMeasurements.remove(publicType)
            controller.realtimeFirstSampleSeen.remove(publicType)
            // This is the same stop call that stopRealtimeMeasurement makes. runCatching keeps a
            // failing SDK call from skipping the callback cleanup and the timeout notification
            // below.
            runCatching { DHBleSdk.controlHealthDataJL(sdkMode, 0.toByte()) }
            controller.disposeRealtimeCallbacks(publicType)
            controller.sendMeasurementState(type, "timeout", mapOf("reason" to "timeout"))
            controller.emitDebugLog(
                "rw_realtime_timeout",
                mapOf(
                    "measurement" to publicType,
                    "timeoutMs" to timeoutMs,
                ),
            )
        }
    }

    /**
     * Concurrent set, because it is read and changed both here and from the companion timeout
     * check.
     */
    internal val activeRealtimeMeasurements = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    @Volatile private var connectInFlight = false
    @Volatile private var transportConnected = false
    @Volatile private var postConnectReady = false
    @Volatile private var activeConnectUserInitiated = false
    @Volatile private var connectionEpoch = 0L
    @Volatile private var readyConnectionEpoch = 0L
    private var currentDeviceId: String? = null
    private var currentDevice: BleDevice? = null
    @Volatile private var rwScanning = false
    @Volatile private var rwScanSessionId = 0L
    @Volatile private var rwScanCallbackCount = 0
    @Volatile private var rwSystemScanCallbackCount = 0
    @Volatile private var lastDisconnectReason: String? = null
    @Volatile private var lastDisconnectAtMs = 0L
    @Volatile private var lastGattState: Boolean? = null
    @Volatile private var lastGattStateAtMs = 0L
    @Volatile private var postConnectInfoProbeAttempts = 0
    @Volatile private var postConnectFunctionMenuSeen = false
    @Volatile private var postConnectBusinessDataSeen = false
    @Volatile private var protocolReadinessStartedAtMs = 0L
    @Volatile private var protocolReadinessRetryAtMs = 0L
    @Volatile private var protocolReadinessTerminalAtMs = 0L
    @Volatile private var protocolReadinessRetryIssued = false
    @Volatile private var protocolReadinessFailureRecorded = false
    @Volatile private var postConnectBatterySeen = false
    @Volatile private var postConnectFirmwareSeen = false
    @Volatile private var vendorSdkDiagnosticLog: List<String>? = null
    @Volatile private var vendorSdkDiagnosticCapturedAtMs = 0L
    @Volatile private var rwHistoryBulkSyncActive = false
    @Volatile internal var deviceGuardianEnabled = false
    @Volatile private var sdkRuntimeResetInFlight = false
    @Volatile private var lastSdkRuntimeResetAtMs = 0L
    @Volatile private var lastSyncStartedAtMs = 0L
    @Volatile private var lastSyncFinishedAtMs = 0L
    @Volatile private var lastForegroundResumeCheckAtMs = 0L
    @Volatile private var lastForegroundResumeSyncAtMs = 0L
    @Volatile private var lastBatteryAtMs = 0L
    @Volatile private var lastBatteryErrorCode: Int? = null
    @Volatile private var lastBatteryRawPower: Int? = null
    @Volatile private var lastBatteryRawPowerStatus: Int? = null
    @Volatile private var lastBatterySource: String? = null
    @Volatile private var pendingSyncRetryCount = 0
    @Volatile private var rwSyncLastCoreCallbackAtMs = 0L
    private var syncProgress = 0
    @Volatile private var syncSessionId = 0
    @Volatile private var syncTerminalSent = false
    @Volatile internal var workerReleasePending = false
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val vendorSdkSessionLog = RwVendorSdkSessionLogCollector()
    private val rwSyncCoreCallbacksSeen = ConcurrentHashMap.newKeySet<String>()
    private val firmwareDiagnostics = FirmwareDiagnosticsTracker(context)
    internal val backgroundSyncLeases = ConcurrentHashMap<String, Long>()
    internal val workerConnectionLeases = ConcurrentHashMap.newKeySet<String>()

    /**
     * Holds the public types that have received a sample. The shown code always removes an entry
     * here together with its entry in activeRealtimeMeasurements.
     */
    internal val realtimeFirstSampleSeen = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun stopRealtimeMeasurement(type: String): Boolean {
        return try {
            // The sets and callback cleanup use the public name. The command byte is chosen from
            // the raw type.
            val publicType = publicMeasurementType(type)
            // Unsupported types return false from the function before the SDK or any set is
            // touched.
            val command = when (type) {
                "heart_rate" -> 0x03
                "blood_pressure" -> 0x04
                "spo2" -> 0x09
                "hrv" -> 0x0A
                "stress" -> 0x0D
                "blood_sugar" -> 0x10
                else -> return false
            }
            // If this throws, the catch returns false and both sets keep the type. A pending
            // timeout check can still fire for it.
            DHBleSdk.controlHealthDataJL(command.toByte(), 0.toByte())
            activeRealtimeMeasurements.remove(publicType)
            realtimeFirstSampleSeen.remove(publicType)
            disposeRealtimeCallbacks(publicType)
            sendMeasurementState(type, "stopped")
            true
        } catch (e: Exception) {
            Log.e(TAG, "stopRealtimeMeasurement failed", e)
            false
        }
    }

    /**
     * Delegates with a source tag so this legacy entry point can be told apart from the newer one.
     */
    fun setMuslimCountSwitch(enabled: Boolean): Boolean {
        return setMuslimCountRememberSwitch(enabled, "legacy_set_muslim_count_switch")
    }

    /**
     * The mode is passed through without checking. Any SDK exception is logged and reported as
     * false.
     */
    fun setMuslimTimeDisplayMode(mode: Int): Boolean {
        return try {
            DHBleSdk.setMuslimTimeDisplayModeJL(mode)
            true
        } catch (e: Exception) {
            Log.e(TAG, "setMuslimTimeDisplayMode failed", e)
            false
        }
    }

    /**
     * Returns a copy, so callers cannot change the live set.
     */
    fun getActiveRealtimeMeasurements(): List<String> = activeRealtimeMeasurements.toList()

    fun getDiagnosticsSnapshot(): Map<String, Any?> {
        // Every snapshot call also refreshes the cached vendor log, which is returned under
        // vendorSdkDeviceLog.
        vendorSdkDiagnosticLog = vendorSdkSessionLog.snapshot()
        val state = connectedState()
        // The device id is taken in this order: the connected state, then currentDeviceId, then
        // the stored last_id, then an empty string.
        val deviceId = state?.id ?: currentDeviceId ?: prefs().getString("last_id", "") ?: ""
        val deviceState = devices[deviceId]
        // Versions that fail isResolvableFirmwareVersion are skipped. The tracker's currentVersion
        // is the last fallback, and it may be null, in which case "unknown" is reported.
        val firmwareVersion = state?.firmwareVersion?.takeIf(::isResolvableFirmwareVersion)
            ?: deviceState?.firmwareVersion?.takeIf(::isResolvableFirmwareVersion)
            ?: firmwareDiagnostics.snapshot(deviceId)["currentVersion"]
        // protocolObservationDisconnectIssued is true only when a disconnect was recorded after
        // readiness observation started. The SDK version lookup is wrapped in runCatching, so a
        // failing call does not break the snapshot.
        return mapOf(
            "vendor" to "rw",
            "connected" to (state?.connected ?: false),
            "connectReady" to postConnectReady,
            "transportConnected" to transportConnected,
            "connectInFlight" to connectInFlight,
            "activeConnectUserInitiated" to activeConnectUserInitiated,
            "connectionEpoch" to connectionEpoch,
            "readyConnectionEpoch" to readyConnectionEpoch,
            "processId" to android.os.Process.myPid(),
            "currentDeviceId" to (currentDeviceId ?: ""),
            "connectedMac" to (state?.bleMac ?: state?.addressHint ?: ""),
            "systemGattConnected" to if (state != null || currentDevice != null) {
                // The GATT state is queried only when there is a device to ask about. Otherwise
                // null is reported, which keeps "no device" distinct from "not connected".
                systemGattConnectedForCurrentDevice()
            } else {
                null
            },
            "sdkConnected" to sdkBleConnected(),
            "lastDisconnectReason" to lastDisconnectReason,
            "lastDisconnectAtMs" to lastDisconnectAtMs,
            "lastGattState" to lastGattState,
            "lastGattStateAtMs" to lastGattStateAtMs,
            "postConnectBatterySeen" to postConnectBatterySeen,
            "lastBatteryRawPower" to lastBatteryRawPower,
            "lastBatteryRawPowerStatus" to lastBatteryRawPowerStatus,
            "lastBatterySource" to lastBatterySource,
            "lastBatteryAtMs" to lastBatteryAtMs,
            "lastBatteryErrorCode" to lastBatteryErrorCode,
            "postConnectFirmwareSeen" to postConnectFirmwareSeen,
            "firmwareVersion" to (firmwareVersion ?: "unknown"),
            "firmwareDiagnostics" to firmwareDiagnostics.snapshot(deviceId),
            "postConnectFunctionMenuSeen" to postConnectFunctionMenuSeen,
            "postConnectBusinessDataSeen" to postConnectBusinessDataSeen,
            "protocolReadinessStartedAtMs" to protocolReadinessStartedAtMs,
            "protocolReadinessRetryAtMs" to protocolReadinessRetryAtMs,
            "protocolReadinessTerminalAtMs" to protocolReadinessTerminalAtMs,
            "protocolReadinessRetryIssued" to protocolReadinessRetryIssued,
            "protocolReadinessProbeAttempts" to postConnectInfoProbeAttempts,
            "protocolReadinessFailureRecorded" to protocolReadinessFailureRecorded,
            "protocolObservationDisconnectIssued" to
                (protocolReadinessStartedAtMs > 0L && lastDisconnectAtMs > protocolReadinessStartedAtMs),
            "rwSdkVersion" to runCatching { DHBleSdk.getSDKVersion() }.getOrDefault("unknown"),
            "vendorSdkDiagnosticCapturedAtMs" to vendorSdkDiagnosticCapturedAtMs,
            "status" to (state?.status ?: "unknown"),
            "busy" to (state?.busy ?: false),
            "syncSessionId" to syncSessionId,
            "syncTerminalSent" to syncTerminalSent,
            "syncProgress" to syncProgress,
            "rwHistoryBulkSyncActive" to rwHistoryBulkSyncActive,
            "syncBatchStats" to rwSyncBatchStatsMap(),
            "rwSyncCoreCallbacksExpected" to expectedRwSyncCoreCallbacks().toList().sorted(),
            "rwSyncCoreCallbacksSeen" to rwSyncCoreCallbacksSeen.toList().sorted(),
            "rwSyncLastCoreCallbackAtMs" to rwSyncLastCoreCallbackAtMs,
            "pendingSyncRetryCount" to pendingSyncRetryCount,
            "backgroundSyncLeaseCount" to backgroundSyncLeases.size,
            "workerConnectionLeaseCount" to workerConnectionLeases.size,
            "workerReleasePending" to workerReleasePending,
            "deviceGuardianEnabled" to deviceGuardianEnabled,
            "companionGuardianEnabled" to SampleBleService.isCompanionEnabled(context),
            "generalResidentPolicy" to hasGeneralResidentPolicy(),
            "lastSyncStartedAtMs" to lastSyncStartedAtMs,
            "lastSyncFinishedAtMs" to lastSyncFinishedAtMs,
            "lastForegroundResumeCheckAtMs" to lastForegroundResumeCheckAtMs,
            "lastForegroundResumeSyncAtMs" to lastForegroundResumeSyncAtMs,
            "sdkRuntimeResetInFlight" to sdkRuntimeResetInFlight,
            "lastSdkRuntimeResetAtMs" to lastSdkRuntimeResetAtMs,
            "activeRealtimeMeasurements" to activeRealtimeMeasurements.toList(),
            "realtimeFirstSampleSeen" to realtimeFirstSampleSeen.toList(),
            "knownDeviceCount" to devices.size,
            "scanning" to rwScanning,
            "scanSessionId" to rwScanSessionId,
            "scanCallbackCount" to rwScanCallbackCount,
            "systemScanCallbackCount" to rwSystemScanCallbackCount,
            "nativeBleLog" to sy02NativeBleEvidenceLines(),
            "vendorSdkDeviceLog" to vendorSdkDiagnosticLog,
        )
    }
}
