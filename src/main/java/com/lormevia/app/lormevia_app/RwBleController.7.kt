package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.blering.DeviceDataCallback
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class RwBleController(private val context: Context) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private var eventSink: ((Map<String, Any>) -> Unit)? = null
    private var uiStatusSink: ((Map<String, Any>) -> Unit)? = null
    @Volatile
    private var transportConnected = false
    private var currentDeviceId: String? = null
    private var syncProgress: Int = 0
    private var supportMenu: SupportMenuBean? = null
    internal val activeRealtimeMeasurements = java.util.Collections.synchronizedSet(linkedSetOf<String>())

    @Volatile
    private var rwHistoryBulkSyncActive = false

    @Volatile
    private var connectionEpoch = 0L

    @Volatile
    private var connectionRecoveryScheduled = false

    @Volatile
    private var connectionRecoveryToken = 0

    @Volatile
    internal var deviceGuardianEnabled = false

    @Volatile
    internal var workerReleasePending = false

    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val backgroundSyncLeases = ConcurrentHashMap<String, Long>()
    internal val workerConnectionLeases: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var postConnectBusinessDataSeen = false

    @Volatile
    private var postConnectReadyGateEpoch = 0L

    @Volatile
    private var postConnectReadyToken = 0

    @Volatile
    private var postConnectReady = false
    private val maintenanceOperationLock = Any()

    @Volatile
    private var maintenanceOperationName: String? = null

    @Volatile
    private var maintenanceOperationToken = 0

    @Volatile
    private var perfWindowStartedAtMs = 0L

    @Volatile
    private var perfWindowEventCount = 0

    private val perfWindowTypeCounts = ConcurrentHashMap<String, Int>()

    @Volatile
    private var perfLastReportedAtMs = 0L

    private val rwSyncBatchStats = RwSyncBatchStats()

    @Volatile
    private var autoReconnectPolicyEnabled = false

    @Volatile
    private var nativeManualDisconnectHold = false

    fun restoreFactorySettings(completion: (Map<String, Any?>) -> Unit) {
        runRwMaintenanceOperation(
            operation = "factory_reset",
            command = "CONTROL_DEVICE_RECOVERY",
            callbackFactory = { onFinish -> RestoreFactorySettingsCallback(this, onFinish) },
            send = { DHBleSdk.setPowerOffJL(2) },
            completion = completion
        )
    }


    /**
     * Runs one device maintenance command at a time. While it runs, auto-reconnect and the
     * guardian are held off. On success the device's saved BLE state and leases are wiped. On
     * failure the earlier hold and guardian settings come back. The completion is called exactly
     * once, always from the executor.
     */
    private fun <T : DeviceDataCallback<Int>> runRwMaintenanceOperation(
        operation: String,
        command: String,
        transportAckMatcher: ((ByteArray) -> Boolean)? = null,
        callbackFactory: ((Boolean, String, Int?) -> Unit) -> T,
        send: () -> Unit,
        completion: (Map<String, Any?>) -> Unit
    ) {
        // An operation that is refused leaves maintenanceOperationName and the hold flags
        // untouched.
        if (!isRwOperationalReady()) {
            completion(mapOf("success" to false, "message" to "not_connected", "command" to command))
            return
        }
        val token: Int
        synchronized(maintenanceOperationLock) {
            if (maintenanceOperationName != null) {
                completion(
                    mapOf(
                        "success" to false,
                        "message" to "operation_in_progress",
                        "command" to command
                    )
                )
                return
            }
            // Each run gets a fresh token, so a late finish from an earlier run cannot clear a
            // newer run's slot.
            token = maintenanceOperationToken + 1
            maintenanceOperationToken = token
            maintenanceOperationName = operation
        }

        // Captured before being overwritten so that a failed run can restore them.
        val previousManualHold = nativeManualDisconnectHold
        val previousGuardianEnabled = deviceGuardianEnabled
        nativeManualDisconnectHold = true
        connectionRecoveryScheduled = false
        // The recovery token changes here, so anything scheduled with the old value no longer
        // matches.
        connectionRecoveryToken += 1
        resetPendingAutoConnect()
        stopDeviceGuardian()
        prefs().edit().putBoolean("manual_disconnect_hold", true).apply()

        val finished = AtomicBoolean(false)
        val transportAckArmed = AtomicBoolean(false)

        lateinit var sdkCallback: T
        var rawNotifyObserver: ((ByteArray) -> Unit)? = null
        lateinit var finishMaintenance: (Boolean, String, Int?) -> Unit

        // Only the first completion (callback, transport ack, exception or timeout) takes effect.
        finishMaintenance = { success, message, errorCode ->
            executor.execute {
                if (!finished.compareAndSet(false, true)) return@execute

                synchronized(maintenanceOperationLock) {
                    // The slot is released only if it still belongs to this run's token and
                    // operation name.
                    if (token != maintenanceOperationToken || maintenanceOperationName != operation) {
                        return@execute
                    }
                    maintenanceOperationName = null
                }

                // The SDK subscription and raw observer are detached on every outcome, including
                // timeout.
                runCatching { DHBleSdk.dispose(sdkCallback) }
                transportAckArmed.set(false)
                if (rawNotifyObserver != null) {
                    RwSdkDiagnostics.setRawNotifyObserver(null)
                }

                if (success) {
                    autoReconnectPolicyEnabled = false
                    nativeManualDisconnectHold = true
                    connectionRecoveryScheduled = false
                    connectionRecoveryToken += 1
                    backgroundSyncLeases.clear()
                    workerConnectionLeases.clear()
                    workerReleasePending = false
                    stopDeviceGuardian()
                    clearAllPersistedBleState()
                } else {
                    nativeManualDisconnectHold = previousManualHold
                    prefs().edit().putBoolean("manual_disconnect_hold", previousManualHold).apply()
                    if (previousGuardianEnabled) {
                        startDeviceGuardian()
                    }
                }

                val result = mutableMapOf<String, Any>(
                    "success" to success,
                    "message" to message,
                    "command" to command
                )
                errorCode?.let { result["errorCode"] = it }
                emitDebugLog(
                    "rw_maintenance_finished",
                    result + mapOf("operation" to operation, "token" to token)
                )
                completion(result)
            }
        }

        if (transportAckMatcher != null) {
            rawNotifyObserver = { rawNotification ->
                if (transportAckArmed.get() && transportAckMatcher(rawNotification)) {
                    emitDebugLog(
                        "rw_maintenance_transport_ack",
                        mapOf(
                            "operation" to operation,
                            "command" to command,
                            "length" to rawNotification.size
                        )
                    )
                    finishMaintenance(true, "transport_ack", null)
                }
            }
        }

        sdkCallback = callbackFactory { success, message, errorCode ->
            finishMaintenance(success, message, errorCode)
        }
        try {
            DHBleSdk.subscribeData(sdkCallback)
            if (rawNotifyObserver != null) {
                RwSdkDiagnostics.setRawNotifyObserver(rawNotifyObserver)
            }
            recordSy02NativeBleEvidence(
                "DHBleSdk.$command",
                mapOf("operation" to operation, "token" to token)
            )
            emitDebugLog(
                "rw_maintenance_started",
                mapOf("operation" to operation, "command" to command, "token" to token)
            )
            // Armed only just before send(), so notifications that arrive during subscription or
            // logging cannot count as an ack.
            transportAckArmed.set(true)
            send()
        } catch (t: Throwable) {
            // This releases the slot and restores the hold. No timeout is posted on this path.
            finishMaintenance(false, "sdk_exception", null)
            emitDebugLog(
                "rw_maintenance_exception",
                mapOf("operation" to operation, "error" to (t.message ?: t.javaClass.simpleName))
            )
            return
        }

        // The timeout is never cancelled. If another completion already finished the run, the
        // finished flag makes this call a no-op. The call is posted on the main thread, and
        // finishMaintenance moves it to the executor.
        mainHandler.postDelayed({ finishMaintenance(false, "timeout", null) }, 8_000L)
    }

    fun setEventSink(sink: ((Map<String, Any?>) -> Unit)?) {
        eventSink = sink
        // A newly attached sink first receives the buffered events.
        sink?.let { replayBufferedEvents(it) }
    }

    fun setUiStatusSink(sink: ((Map<String, Any?>) -> Unit)?) {
        uiStatusSink = sink
    }


    internal fun sendEvent(type: String, data: Map<String, Any?> = mapOf()) {
        val payload = mutableMapOf<String, Any?>("type" to type, "vendor" to "rw", "source" to "rw")
        payload.putAll(data)
        // A caller-supplied id is kept; the current device id only fills the gap.
        if (!payload.containsKey("id") && !currentDeviceId.isNullOrBlank()) {
            payload["id"] = currentDeviceId
        }
        // Debug logs are not counted, so the rate report does not feed its own count.
        if (type != "debug_log") {
            recordEventRateForDiagnostics(type)
        }
        NativeBloodPressureReminderRuntime.handleEvent(context, payload)
        payload["bloodPressureReminderHandled"] = true
        rememberReplayEvent(payload)
        postEvent(payload)
    }

    internal fun sendHealthData(metricType: String, data: Map<String, Any?>) {
        // The first health record in the current connection epoch, before ready, completes the
        // post-connect ready gate.
        if (transportConnected && !postConnectReady && postConnectReadyGateEpoch == connectionEpoch) {
            postConnectBusinessDataSeen = true
            completePostConnectReadyIfNeeded(
                postConnectReadyToken,
                "business_data_$metricType",
                connectionEpoch
            )
        }
        val payload = mutableMapOf<String, Any?>(
            "type" to metricType,
            "vendor" to "rw",
            "source" to "rw",
            "recordedAtSec" to System.currentTimeMillis() / 1000L
        )
        payload.putAll(data)
        if (!currentDeviceId.isNullOrBlank()) {
            // Ids given in data take precedence over the current device.
            payload.putIfAbsent("id", currentDeviceId)
            payload.putIfAbsent("deviceId", currentDeviceId)
        }
        recordEventRateForDiagnostics(metricType)
        if (metricType == "blood_pressure") {
            NativeBloodPressureReminderRuntime.handleEvent(context, payload)
            payload["bloodPressureReminderHandled"] = true
        }
        postEvent(payload)
    }

    private fun recordEventRateForDiagnostics(type: String) {
        val now = System.currentTimeMillis()
        val elapsed = now - perfWindowStartedAtMs
        // Counts run over windows of about one second. A window is judged only when the next event
        // arrives after it ends. For example, 30 events over 1200 ms gives eventsPerSec 30, which
        // is reported if the last report was 2000 ms or more ago.
        if (elapsed >= 1000L) {
            val eventsPerSec = perfWindowEventCount
            val shouldReport = eventsPerSec >= 25 && now - perfLastReportedAtMs >= 2000L
            if (shouldReport) {
                perfLastReportedAtMs = now
                emitDebugLog(
                    "rw_perf_event_rate",
                    mapOf(
                        "eventsPerSec" to eventsPerSec,
                        "windowMs" to elapsed,
                        "typeCounts" to perfWindowTypeCounts.toMap(),
                        "syncProgress" to syncProgress,
                        "historyActive" to rwHistoryBulkSyncActive,
                        "activeRealtime" to activeRealtimeMeasurements.toList()
                    )
                )
            }
            perfWindowStartedAtMs = now
            perfWindowEventCount = 0
            perfWindowTypeCounts.clear()
        }
        // The triggering event is counted after the reset, so it opens the new window.
        perfWindowEventCount += 1
        perfWindowTypeCounts.merge(type, 1, Int::plus)
    }

    private fun resetRwSyncBatchStats() {
        with(rwSyncBatchStats) {
            steps = 0
            sleep = 0
            heartRate = 0
            bloodPressure = 0
            spo2 = 0
            hrv = 0
            stress = 0
            temperature = 0
            bloodSugar = 0
            muslimCount = 0
        }
    }

    private fun expectedRwSyncCoreCallbacks(): Set<String> {
        // With no support menu known, all five core types are expected. Steps and sleep are always
        // expected.
        val menu = supportMenu ?: return setOf("steps", "sleep", "heart_rate", "blood_pressure", "spo2")
        return buildSet {
            add("steps")
            add("sleep")
            if (menu.isHr()) add("heart_rate")
            if (menu.isBloodPress()) add("blood_pressure")
            if (menu.isBloodOxy()) add("spo2")
        }
    }

}
