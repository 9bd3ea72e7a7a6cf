package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothGatt
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.lormevia.app.lormevia_app.sy02.Sy02SessionLogger
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.example.blesdk.callback.data.FirmwareCallback
import com.example.blesdk.callback.data.PowerCallback
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController(private val context: Context) :
    RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {

    companion object {
        private const val RW_AUTO_RECONNECT_SCAN_WINDOW_MS = 8_000L
        /**
         * 12 × 60 × 1000 = 720,000 ms, which is 12 minutes.
         */
        private const val RW_BACKGROUND_LEASE_MAX_MS = 12 * 60 * 1000L
        private const val RW_POST_CONNECT_COMMAND_DRAIN_TIMEOUT_MS = 3_000L
        private const val RW_POST_CONNECT_INFO_REFRESH_DEADLINE_MS = 90_000L
        private const val RW_POST_CONNECT_INFO_REFRESH_RETRY_MS = 750L
        /**
         * Four retry delays of 2, 4, 7 and 10 s, which add up to 23 s of waiting across all
         * retries.
         */
        private val REMOTE_MEASUREMENT_CONNECT_RETRY_DELAYS_MS = longArrayOf(
            2000L,
            4000L,
            7000L,
            10000L
        )
        private const val RW_SYSTEM_SCAN_FALLBACK_DELAY_MS = 1_800L
        private const val RW_STABLE_FAILURE_FIRST_SAMPLE_DELAY_MS = 250L
        private const val RW_STABLE_FAILURE_SECOND_SAMPLE_DELAY_MS = 350L
        private const val RW_WEAK_SIGNAL_RSSI = -90
        private const val RW_CONNECTION_WATCHDOG_INTERVAL_MS = 2_000L
        /**
         * At a 2,000 ms interval, three false readings in a row cover 6,000 ms.
         */
        private const val RW_CONNECTION_WATCHDOG_FALSE_LIMIT = 3
        private const val RW_CONNECT_EARLY_PROBE_INITIAL_DELAY_MS = 400L
        private const val RW_CONNECT_EARLY_PROBE_INTERVAL_MS = 500L
        /**
         * With a 400 ms first delay and 500 ms spacing, the fourteenth probe lands at 400 + 13 ×
         * 500 = 6,900 ms.
         */
        private const val RW_CONNECT_EARLY_PROBE_MAX_ATTEMPTS = 14
        private const val RW_POST_CONNECT_AUTO_SYNC_DELAY_MS = 200L
        private const val RW_SYNC_TERMINAL_TIMEOUT_MS = 12_000L
        private const val RW_SYNC_SESSION_TIMEOUT_MS = 55_000L
        private const val RW_MAINTENANCE_TIMEOUT_MS = 8_000L
        private const val FIRMWARE_ASYNC_TIMEOUT_MS = 3_000L
        private const val FIRMWARE_ASYNC_RETRY_DELAY_MS = 800L
        private const val FOREGROUND_RESUME_SYNC_MIN_GAP_MS = 30_000L
        /**
         * 2 × 60 × 1000 = 120,000 ms, which is 2 minutes.
         */
        private const val FOREGROUND_RESUME_PROBE_CACHE_MS = 2 * 60 * 1000L
        private const val HISTORY_SYNC_LINK_FAILURE_RECOVERY_MS = 60_000L
        private const val MAX_REPLAY_EVENTS = 24
        private const val RW_BACKGROUND_DIRECT_CONNECT_FALLBACK_MS = 12_000L
        private const val RW_RECONNECT_CIRCUIT_BREAK_MS = 15_000L
        private const val SY02_NATIVE_BLE_LOG_LIMIT = 300
        private const val TAG = "RwBleController"
        private const val SY02_SDK_RUNTIME_RESET_SETTLE_MS = 800L
        private const val SY02_MANUAL_TAKEOVER_SETTLE_MS = 800L
        private const val SY02_SYNC_FINISH_SETTLE_MS = 150L
        /**
         * These are plain vals rather than const, but their values never change.
         */
        private val BATTERY_SYNC_WAIT_MS = 1_800L
        private val BATTERY_SYNC_RESERVE_WAIT_MS = 3_200L
        private val BATTERY_MAX_ATTEMPTS = 3
        private val BATTERY_ASYNC_TIMEOUT_MS = 3_000L
        private val SY02_SYSTEM_SCAN_EVIDENCE_TTL_MS = 12_000L
        private val SY02_RECOVERY_RECONNECT_DELAY_MS = 800L
    }

    /**
     * A single worker thread runs submitted tasks one at a time, in submission order.
     */
    internal val executor = Executors.newSingleThreadExecutor()
    /**
     * Work posted here runs on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile makes each write visible to all threads. A read-then-increment is still not atomic.
     */
    @Volatile private var connectionEpoch: Long = 0L
    /**
     * This is volatile and reassignable, so the SDK sync executor can be swapped for a new one.
     * Readers must take the current reference rather than caching it.
     */
    @Volatile private var syncSdkExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A cached pool creates threads as needed, so terminal work here does not wait behind the
     * single-threaded executors.
     */
    private val syncTerminalExecutor = Executors.newCachedThreadPool()
    /**
     * ConcurrentHashMap rejects null keys and null values.
     */
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val eventReplayLock = Any()
    /**
     * ArrayDeque is not thread-safe, so every access has to hold eventReplayLock.
     */
    private val eventReplayBuffer = ArrayDeque<Map<String, Any>>()
    private val sy02SessionLogger = Sy02SessionLogger(SY02_NATIVE_BLE_LOG_LIMIT) { msg -> Log.i(TAG, msg) }
    private val vendorSdkSessionLog = RwVendorSdkSessionLogCollector(context.filesDir)
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()
    private val scannedSy02Identities = ConcurrentHashMap<String, Sy02ScanIdentity>()
    private val systemScanEvidenceAtMs = ConcurrentHashMap<String, Long>()
    /**
     * The synchronized wrapper guards single calls. Iterating still needs a synchronized block on
     * the set itself, and the LinkedHashSet keeps insertion order.
     */
    internal val activeRealtimeMeasurements: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())
    internal val realtimeFirstSampleSeen: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())
    private val realtimeDataCallbacks = ConcurrentHashMap<String, List<() -> Unit>>()
    @Volatile private var syncSessionId: Int = 0
    private var uiStatusSink: ((Map<String, Any?>) -> Unit)? = null
    private var eventSink: ((Map<String, Any?>) -> Unit)? = null
    @Volatile private var activeSyncCallback: HealthDataSyncCallback? = null
    @Volatile private var activeFirmwareCallback: FirmwareCallback? = null
    @Volatile private var activeBatteryCallback: PowerCallback? = null
    @Volatile private var rwSyncLastCoreCallbackAtMs = 0L
    @Volatile private var lastLinkFailureReason: String = ""
    @Volatile private var lastLinkFailureAtMs = 0L
    @Volatile private var lastGattState: Boolean? = null
    @Volatile private var lastGattStateAtMs = 0L
    private var syncProgress: Int = 0
    @Volatile private var lastSyncProgressEventValue: Int = -1
    @Volatile private var lastSyncProgressEventAtMs = 0L
    private var supportMenu: SupportMenuBean? = null
    private val rwSyncCoreCallbacksSeen: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    @Volatile private var syncTerminalSent = false
    @Volatile private var syncSdkInvocationActive = false
    @Volatile private var syncSdkInvocationToken = 0
    @Volatile private var rwHistoryBulkSyncActive = false
    @Volatile private var lastSyncStartedAtMs: Long = 0L
    @Volatile private var lastSyncFinishedAtMs: Long = 0L
    @Volatile private var firmwareUpdateState: Map<String, Any?> = emptyMap()
    @Volatile private var lastDisconnectReason: String = ""
    @Volatile private var lastDisconnectAtMs: Long = 0L
    private val firmwareDiagnostics = FirmwareDiagnosticsTracker()
    @Volatile private var latestConnectionEvent: Map<String, Any?>? = null
    @Volatile private var latestDeviceStateEvent: Map<String, Any?>? = null
    @Volatile private var latestHistoryEvent: Map<String, Any?>? = null
    @Volatile private var latestHistoryDoneEvent: Map<String, Any?>? = null
    @Volatile private var lastBatteryAtMs: Long = 0L
    @Volatile private var lastBatteryRequestAtMs: Long = 0L
    @Volatile private var lastFirmwareEventId: String = ""
    @Volatile private var lastFirmwareEventVersion: String = ""
    @Volatile private var lastFirmwareEventAtMs: Long = 0L
    @Volatile private var lastForegroundResumeCheckAtMs: Long = 0L
    @Volatile private var lastForegroundResumeSyncAtMs: Long = 0L
    @Volatile private var lastForegroundResumeProbeAtMs: Long = 0L
    @Volatile private var lastNativeRestoreKickMs = 0L
    @Volatile private var lastTransportConnectedAtMs: Long = 0L
    @Volatile private var postConnectBootstrapStarted: Boolean = false
    @Volatile private var postConnectFirmwareSeen: Boolean = false
    @Volatile private var postConnectBatterySeen: Boolean = false
    @Volatile private var postConnectReady: Boolean = false
    @Volatile private var postConnectReadyGateEpoch: Long = 0L
    @Volatile private var postConnectInfoProbeAttempts: Int = 0
    @Volatile private var readyConnectionEpoch: Long = 0L
    @Volatile private var rwScanSessionId: Long = 0L
    @Volatile private var rwScanBootstrapCount: Int = 0
    @Volatile private var rwScanCallbackCount: Int = 0
    @Volatile private var rwSystemScanCallbackCount: Int = 0
    @Volatile private var rwScanDeadlineMs: Long = 0L
    @Volatile private var rwScanThrottledUntilMs: Long = 0L
    @Volatile private var rwScanning: Boolean = false
    @Volatile private var rwSystemScanner: BluetoothLeScanner? = null
    @Volatile private var rwSystemScanCallback: ScanCallback? = null
    @Volatile private var firmwareRequestInFlight: Boolean = false
    @Volatile private var firmwareRequestToken: Int = 0
    @Volatile private var lastFirmwareRequestAtMs: Long = 0L
    @Volatile private var lastBatterySource: String = ""
    private val firmwareRequestLock = Any()
    private val batteryRequestLock = Any()
    @Volatile private var sdkRuntimeResetInFlight: Boolean = false
    @Volatile private var lastSdkRuntimeResetAtMs: Long = 0L
    @Volatile private var vendorSdkDiagnosticCapturedAtMs: Long = 0L
    @Volatile private var vendorSdkDiagnosticLog: List<String> = emptyList()
    @Volatile private var remoteMeasurementConnectRetryCount = 0
    @Volatile private var remoteMeasurementPriorityUntilMs = 0L
    @Volatile private var pendingSyncRetryCount: Int = 0
    @Volatile private var connectionWatchdogToken = 0
    @Volatile private var postConnectReadyToken = 0
    @Volatile private var stableFailureConfirmationToken = 0
    @Volatile private var protocolReadinessFailureRecorded = false
    @Volatile private var verifiedDirectAttemptsThisTransaction = 0
    @Volatile private var protocolReadinessStartedAtMs = 0L
    @Volatile private var protocolReadinessRetryAtMs = 0L
    @Volatile private var protocolReadinessRetryIssued = false
    @Volatile private var protocolReadinessTerminalAtMs = 0L
    @Volatile private var protocolProbeInFlight = false
    @Volatile private var protocolProbeToken = 0
    @Volatile private var sy02GattProbe: BluetoothGatt? = null
    @Volatile private var sy02GattProbeToken = 0
    @Volatile private var sy02SyncAttemptToken = 0
    @Volatile private var sy02SyncAttemptStartedAtMs = 0L
    @Volatile private var sy02SyncAttemptProgressAtMs = 0L
    @Volatile private var sy02SyncRecoveryReconnect = false
    @Volatile private var postConnectFunctionMenuSeen = false
    @Volatile private var postConnectBusinessDataSeen = false
    @Volatile private var postConnectAutoSyncEpoch = 0L
    @Volatile private var connectionRecoveryScheduled = false
    @Volatile private var connectionRecoveryToken = 0
    @Volatile private var connectionRecoveryAttempts = 0
    @Volatile private var connectionFailureHoldToken = 0
    @Volatile private var connectionFailureHoldUntilMs = 0L
    @Volatile private var connectionFailureHoldKeys: Set<String> = emptySet()
    @Volatile private var batteryRequestInFlight: Boolean = false
    @Volatile private var batteryRequestToken: Int = 0
    @Volatile private var batteryRetryAttempt: Int = 0
    @Volatile private var lastBatteryErrorCode: Int? = null
    @Volatile private var lastBatteryRawPower: Int? = null
    @Volatile private var lastBatteryRawPowerStatus: Int? = null
    @Volatile private var activeConnectUserInitiated: Boolean = false
    @Volatile private var activeConnectVerifiedDirect: Boolean = false
    @Volatile private var connectInFlight: Boolean = false
    private val maintenanceOperationLock = Any()
    @Volatile private var maintenanceOperationToken: Int = 0
    @Volatile private var maintenanceOperationName: String? = null
    internal val backgroundSyncLeases = ConcurrentHashMap<String, Long>()
    internal val workerConnectionLeases: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    @Volatile internal var workerReleasePending: Boolean = false
    @Volatile internal var deviceGuardianEnabled: Boolean = false
    @Volatile internal var guardianReconnectFailureCount: Int = 0
    /**
     * One fixed instance lets the same Runnable be posted and later removed from a Handler by
     * reference.
     */
    private val deviceGuardianRunnable = object : Runnable {
        override fun run() {
            runDeviceGuardianTick()
        }
    }
    private val metricIntervalMinutes = ConcurrentHashMap<String, Int>()
    private val metricIntervalEnabled = ConcurrentHashMap<String, Boolean>()
    /**
     * The first performance window starts when the controller is constructed.
     */
    @Volatile private var perfWindowStartedAtMs: Long = System.currentTimeMillis()
    @Volatile private var perfWindowEventCount: Int = 0
    @Volatile private var perfLastReportedAtMs: Long = 0L
    private val perfWindowTypeCounts = ConcurrentHashMap<String, Int>()
    private val rwSleepHistoryByNight = ConcurrentHashMap<Long, RwSleepNight>()
    private val rwDailySteps = ConcurrentHashMap<Long, Int>()
    /**
     * Single calls on these synchronized lists are guarded. Iterating or copying one needs a
     * synchronized block on that list.
     */
    private val rwHeartRate: MutableList<RwScalarSample> = Collections.synchronizedList(ArrayList())
    private val rwSpO2: MutableList<RwScalarSample> = Collections.synchronizedList(ArrayList())
    private val rwTemperature: MutableList<RwScalarSample> = Collections.synchronizedList(ArrayList())
    private val rwStress: MutableList<RwScalarSample> = Collections.synchronizedList(ArrayList())
    private val rwHrv: MutableList<RwScalarSample> = Collections.synchronizedList(ArrayList())
    private val rwBloodPressure: MutableList<RwBloodPressureSample> =
        Collections.synchronizedList(ArrayList())
    private val rwSyncBatchStats = RwSyncBatchStats()
    /**
     * These fields are neither volatile nor guarded by a lock here. Cross-thread reads depend on
     * the callers' own ordering.
     */
    private var currentDeviceId: String? = null
    private var currentDevice: BleDevice? = null
    @Volatile private var transportConnected = false
    @Volatile private var syncUiSuppressUntilMs: Long = 0L
    @Volatile private var pendingAutoConnectId: String? = null
    @Volatile private var pendingAutoConnectName: String = ""
    @Volatile private var pendingAutoConnectAddress: String = ""
    @Volatile private var pendingAutoConnectDeadlineMs: Long = 0L
    @Volatile private var pendingAutoConnectWeakId: String = ""
    @Volatile private var pendingAutoConnectWeakAtMs: Long = 0L
    @Volatile private var pendingAutoConnectWeakRssi: Int? = null
    @Volatile private var autoReconnectPolicyEnabled: Boolean = false
    @Volatile private var nativeManualDisconnectHold: Boolean = false
    @Volatile private var autoDetectIntervalMinutes: Int = 0
    @Volatile private var sdkRuntimeInitialized: Boolean = false
    @Volatile private var scanCallbackRegistered: Boolean = false

    init {
        // Route SDK diagnostics into the native BLE evidence record and the debug log.
        RwSdkDiagnostics.install(context) { message, data ->
            recordSy02NativeBleEvidence(message, data)
            emitDebugLog(message, data)
        }
        // Both flags start false, so the first bootstrapScanService call always runs the full SDK
        // and scanner init.
        sdkRuntimeInitialized = false
        scanCallbackRegistered = false
        restorePersistedDeviceState()
        restoreFirmwareDiagnostics()
        // Both policies default to false when the key has never been written.
        autoReconnectPolicyEnabled = prefs().getBoolean("auto_reconnect_policy_enabled", false)
        nativeManualDisconnectHold =
            prefs().getBoolean("manual_disconnect_hold", false)
    }

    /**
     * This returns the application context, not the constructor's context, so holders of it do not
     * keep a shorter-lived context alive.
     */
    fun getApplicationContext(): Context {
        val applicationContext = context.applicationContext
        return applicationContext
    }

    private fun bootstrapScanService(
        reason: String,
        sessionId: Long = rwScanSessionId,
        forceRuntimeReset: Boolean = false
    ): Boolean {
        return try {
            // The count goes up on every attempt, including ones that then throw, so it counts
            // attempts, not successes.
            rwScanBootstrapCount += 1
            // Initialize the SDK runtime once (or again when forced); the scan callback is registered once per runtime.
            if (forceRuntimeReset || !sdkRuntimeInitialized) {
                recordSy02NativeBleEvidence("DHBleSdk.initSDK", mapOf(
                    "sessionId" to sessionId,
                    "reason" to reason,
                    "forced" to forceRuntimeReset
                ))
                // The runtime is initialized before the scanner, and the scanner before the scan
                // callback is registered. The callback is registered on ScanBleService, so it
                // needs initBle to have run first.
                DHBleSdk.initSDK(context)
                recordSy02NativeBleEvidence("ScanBleService.initBle", mapOf(
                    "sessionId" to sessionId,
                    "reason" to reason,
                    "forced" to forceRuntimeReset
                ))
                ScanBleService.getService().initBle(context)
                // These flags are set only after both init calls return. If either throws, the
                // next bootstrap tries the full init again.
                sdkRuntimeInitialized = true
                // A fresh or forced runtime drops any earlier registration, so the check below
                // registers this controller again on the new runtime.
                scanCallbackRegistered = false
            }
            // This also runs on its own when an earlier bootstrap initialized the runtime but
            // threw while registering. That retry registers without initializing the runtime a
            // second time.
            if (!scanCallbackRegistered) {
                recordSy02NativeBleEvidence("ScanBleService.registerScanBleCallback", mapOf(
                    "sessionId" to sessionId,
                    "reason" to reason
                ))
                ScanBleService.getService().registerScanBleCallback(this)
                scanCallbackRegistered = true
            }
            emitDebugLog("rw_scan_native_bootstrap", mapOf(
                "reason" to reason,
                "sessionId" to sessionId,
                "count" to rwScanBootstrapCount,
                "runtimeReused" to !forceRuntimeReset
            ))
            true
        } catch (t: Throwable) {
            recordSy02NativeBleEvidence("ScanBleService.registerScanBleCallback", mapOf(
                "throwable" to t.javaClass.simpleName,
                "message" to (t.message ?: ""),
                "sessionId" to sessionId
            ))
            emitDebugLog("rw_scan_native_bootstrap_failed", mapOf(
                "reason" to reason,
                "sessionId" to sessionId,
                "error" to (t.message ?: t.javaClass.simpleName)
            ))
            false
        }
    }
}
