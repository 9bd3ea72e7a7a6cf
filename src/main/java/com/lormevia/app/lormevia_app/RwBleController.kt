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
import com.lormevia.app.lormevia_app.sy02.Sy02DeviceIdentity
import android.content.SharedPreferences
import com.lormevia.app.lormevia_app.sy02.Sy02IdentitySource
import org.json.JSONObject
import java.util.Locale
import com.example.blesdk.blering.DeviceDataCallback
import java.util.concurrent.atomic.AtomicBoolean
import com.example.blesdk.bean.function.FirmVersionBean
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import java.util.UUID
import com.example.blesdk.bean.sync.SleepSyncBean
import java.time.Instant
import java.time.ZoneId
import com.example.blesdk.blering.BaseDataCallback
import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Process
import kotlin.math.max
import com.example.blesdk.blering.RingBleError
import com.lormevia.app.lormevia_app.sy02.Sy02SyncAction
import com.lormevia.app.lormevia_app.sy02.isCurrentSy02SyncAttempt
import com.lormevia.app.lormevia_app.sy02.shouldAcceptSy02SyncFinish
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.BreatheSyncBean
import com.example.blesdk.bean.sync.MuslimCountItemBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import com.example.blesdk.bean.function.DrinkReminderBean
import java.util.concurrent.atomic.AtomicInteger
import com.example.blesdk.callback.OnFileTransferCallback
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Receives the SDK's connection, health-sync and scan callbacks. The delayed probe timeouts run on
 * mainHandler.
 */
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
        private const val POST_RESET_SCAN_DELAY_MS = 800L
        private const val RW_VENDOR_ID = "rw"
        private const val KEY_MANUAL_DISCONNECT_HOLD = "manual_disconnect_hold"
        /**
         * This bounds both the scan-match wait and the window in which duplicate requests for the
         * same id are ignored.
         */
        private const val PENDING_AUTO_CONNECT_TIMEOUT_MS = 8_000L
        /**
         * This is the threshold reported in the weak-signal log. A weaker reading does not block
         * the connect.
         */
        private const val RECONNECT_RSSI_MIN_DBM: Int = -90
        private const val MAX_SYNC_RETRIES = 6

        // Stores one metric of the auto-detect snapshot (the reply of a get-timed command), then
        // counts the latch down. A null bean counts down too, which ends the wait early but
        // leaves that metric out.
        internal fun getAutoDetectSnapshotAccept(
            result: ConcurrentHashMap<String, Map<String, Any?>>,
            controller: RwBleController,
            latch: CountDownLatch,
            metric: String,
            bean: DrinkReminderBean?,
        ) {
            if (bean != null) {
                // Normalised here so the cached minutes compare with the normalised values in
                // setMetricInterval.
                val minutes = normalizeRwMetricIntervalMinutes(bean.remindDuration)
                result[metric] = mapOf(
                    "enabled" to bean.isOpen,
                    "minutes" to minutes,
                )
                // Caching the device's reply lets a later setMetricInterval skip an unchanged write.
                controller.metricIntervalMinutes[metric] = minutes
                controller.metricIntervalEnabled[metric] = bean.isOpen
            }
            latch.countDown()
        }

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
        private const val VENDOR = "rw"
        private const val SOURCE = "rw"
        private const val PREF_LAST_ID = "last_id"
        private const val PREF_LAST_FIRMWARE = "last_firmware"
        private const val PREF_LAST_FIRMWARE_SOURCE = "last_firmware_source"
        private const val PREF_LAST_FIRMWARE_UPDATED_AT_MS = "last_firmware_updated_at_ms"
        private const val PREF_FW_DIAG_OTA_PREVIOUS_VERSION = "firmware_diag_ota_previous"
        private const val PREF_FW_DIAG_OTA_TARGET_VERSION = "firmware_diag_ota_target"
        private const val PREF_FW_DIAG_OTA_OUTCOME = "firmware_diag_ota_outcome"
        private const val PREF_FW_DIAG_OTA_STARTED_AT_MS = "firmware_diag_ota_started_at_ms"
        private const val PREF_FW_DIAG_OTA_ENDED_AT_MS = "firmware_diag_ota_ended_at_ms"
        private const val PREF_FW_DIAG_OTA_FAILURE_STAGE = "firmware_diag_ota_failure_stage"
        private const val PREF_FW_DIAG_OTA_FAILURE_REASON = "firmware_diag_ota_failure_reason"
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
     * runOnBackground's own pool, so blocking ring reads do not hold up the executor lane.
     */
    private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * ConcurrentHashMap rejects null keys and null values.
     */
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val eventReplayLock = Any()
    /**
     * ArrayDeque is not thread-safe, so every access has to hold eventReplayLock.
     */
    private val eventReplayBuffer = ArrayDeque<Map<String, Any?>>()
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
    private val deviceGuardianRunnable = DeviceGuardianRunnable(this)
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

    private fun startSystemFallbackScan(sessionId: Long): Boolean {
        return runCatching {
            // Any running scan is stopped first so its callback does not stay registered alongside
            // the new one.
            if (rwSystemScanner != null && rwSystemScanCallback != null) {
                stopSystemFallbackScan(sessionId)
            }
            // The scan does not start, and false is returned, when the Bluetooth service, adapter
            // or LE scanner is unavailable. The scanner is null while Bluetooth is off.
            val manager =
                context.getSystemService("bluetooth") as? android.bluetooth.BluetoothManager
                    ?: return@runCatching false
            val adapter = manager.adapter ?: return@runCatching false
            val scanner = adapter.bluetoothLeScanner ?: return@runCatching false
            rwSystemScanner = scanner
            // The count covers only the current session and counts matched results, not every
            // callback.
            rwSystemScanCallbackCount = 0

            val callback = object : android.bluetooth.le.ScanCallback() {
                override fun onScanResult(
                    callbackType: Int,
                    result: android.bluetooth.le.ScanResult?
                ) {
                    // Results from a callback that has been replaced or stopped are dropped. A
                    // late delivery after stopSystemFallbackScan finds the field null or set to a
                    // newer callback, so it returns here.
                    if (rwSystemScanCallback !== this || result == null) return
                    val device = result.device ?: return
                    val parsedAdapterName = device.name.orEmpty()
                    val address = device.address.orEmpty()
                    val rawAdv = result.scanRecord?.bytes
                    val rawAdvAscii = bytesToAscii(rawAdv)
                    // The hex is lowercase with two characters per byte. The evidence map keeps
                    // the first 80 characters, which is 40 bytes.
                    val rawAdvHex = rawAdv?.joinToString("") { "%02x".format(it) } ?: ""
                    recordSy02NativeBleEvidence(
                        "ScanCallback.onScanResult",
                        mapOf(
                            "callbackType" to callbackType,
                            "BluetoothDevice.getName" to parsedAdapterName,
                            "BluetoothDevice.getAddress" to address,
                            "ScanResult.getRssi" to result.rssi,
                            "ScanRecord.getBytes.length" to (rawAdv?.size ?: 0),
                            "ScanRecord.getBytes.hex" to rawAdvHex.take(80),
                            "match" to looksLikeSy02SystemScan(parsedAdapterName, device.address, rawAdvAscii, rawAdvHex),
                        )
                    )
                    if (!looksLikeSy02SystemScan(parsedAdapterName, device.address, rawAdvAscii, rawAdvHex)) return

                    rwSystemScanCallbackCount += 1
                    val identity = Sy02DeviceIdentity.parseAdvertisement(
                        parsedAdapterName,
                        address,
                        rawAdvHex,
                        result.rssi,
                    )
                    // A name or address match that fails advertisement parsing is logged and never
                    // stored or reported.
                    if (identity == null) {
                        emitDebugLog(
                            "rw_system_scan_identity_rejected",
                            mapOf(
                                "sessionId" to sessionId,
                                "name" to parsedAdapterName,
                                "bleMac" to address,
                                "rawLength" to rawAdvHex.length,
                                "reason" to "invalid_sy02_advertisement",
                            )
                        )
                        return
                    }
                    val scanned = BleDevice().apply {
                        bleName = identity.name
                        bleMac = identity.bleMac
                        bleDeviceId = identity.bleDeviceId
                        rawDataFlag = identity.rawDataFlag
                        bleRssi = identity.rssi
                        // only the SDK's scan decodes the chip platform; this result keeps it
                        chipPlatform = scannedBleDevices[identity.bleMac]?.chipPlatform ?: -1
                    }
                    // The key is the first non-blank trimmed value, in the order MAC, identity
                    // device id, BleDevice device id, raw flag. For example, MAC "" and device id
                    // " 123 " give "123". If all are blank, the result is ignored.
                    val id = listOf(
                        identity.bleMac,
                        identity.bleDeviceId,
                        scanned.bleDeviceId,
                        scanned.rawDataFlag,
                    ).firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }.orEmpty()
                    if (id.isEmpty()) return

                    rememberSy02ScanIdentity(identity)
                    rememberSystemScanEvidence(id, scanned)

                    // The same BleDevice is stored under every non-blank identifier, so a later
                    // lookup by MAC, device id or raw flag finds it.
                    scannedBleDevices[id] = scanned
                    if (identity.bleMac.isNotBlank()) {
                        scannedBleDevices[identity.bleMac] = scanned
                    }
                    if (identity.bleDeviceId.isNotBlank()) {
                        scannedBleDevices[identity.bleDeviceId] = scanned
                    }
                    scanned.rawDataFlag?.takeIf { it.isNotBlank() }?.let { raw ->
                        scannedBleDevices[raw] = scanned
                    }

                    // An existing entry is kept but its fields are overwritten, so the latest
                    // advertisement wins.
                    val state = devices.getOrPut(id) {
                        RwDeviceState(id = id, name = identity.name, addressHint = identity.bleMac)
                    }.apply {
                        name = identity.name
                        addressHint = identity.bleMac
                        bleMac = identity.bleMac
                        bleDeviceId = identity.bleDeviceId
                        rawDataFlag = identity.rawDataFlag
                    }

                    emitDebugLog(
                        "rw_system_scan_match",
                        mapOf(
                            "sessionId" to sessionId,
                            "callbacks" to rwSystemScanCallbackCount,
                            "name" to identity.name,
                            "bleMac" to identity.bleMac,
                            "bleDeviceId" to identity.bleDeviceId,
                            "rssi" to result.rssi,
                            "identitySource" to identity.source.name,
                        )
                    )
                    // When a pending auto-connect takes this device, no scan_result event is sent
                    // for it.
                    if (
                        maybeConnectPendingScannedDevice(
                            device = scanned,
                            id = id,
                            source = "android_system_scan",
                            trustedFreshScan = true,
                        )
                    ) {
                        return
                    }
                    sendEvent(
                        "scan_result",
                        mapOf(
                            "id" to id,
                            "name" to state.name,
                            "addressHint" to state.addressHint,
                            "rssi" to result.rssi,
                            "bleMac" to identity.bleMac,
                            "bleDeviceId" to identity.bleDeviceId,
                            "rawDataFlag" to scanned.rawDataFlag,
                        )
                    )
                }

                override fun onScanFailed(errorCode: Int) {
                    recordSy02NativeBleEvidence(
                        "ScanCallback.onScanFailed",
                        mapOf(
                            "errorCode" to errorCode,
                            "sessionId" to sessionId,
                        )
                    )
                    emitDebugLog(
                        "rw_system_scan_failed",
                        mapOf(
                            "sessionId" to sessionId,
                            "errorCode" to errorCode,
                        )
                    )
                    // errorCode 6 is SCAN_FAILED_SCANNING_TOO_FREQUENTLY: back off and
                    // connect directly to the pending device.
                    if (errorCode == 6) {
                        // Further scans are held off for 30 seconds from now.
                        rwScanThrottledUntilMs = System.currentTimeMillis() + 30_000L
                        val pendingId = pendingAutoConnectId?.trim().orEmpty()
                        val pendingName = pendingAutoConnectName.trim()
                        val pendingAddress = pendingAutoConnectAddress.trim()
                        if (
                            pendingId.isNotEmpty() &&
                            System.currentTimeMillis() < pendingAutoConnectDeadlineMs
                        ) {
                            // The pending values were copied into locals just above, so clearing
                            // them first is safe. Clearing before posting means a second throttle
                            // failure finds no pending id and cannot queue a duplicate connect.
                            resetPendingAutoConnect()
                            mainHandler.post {
                                stopSystemFallbackScan(sessionId)
                                executor.execute {
                                    // This is checked again on the executor because a connect may
                                    // have started between the post and this task running.
                                    if (connectInFlight) return@execute
                                    val state = devices[pendingId]
                                    if (state?.connected == true) return@execute
                                    emitDebugLog(
                                        "rw_scan_throttle_direct_connect",
                                        mapOf(
                                            "id" to pendingId,
                                            "addressHint" to pendingAddress,
                                            "scanCooldownMs" to 30_000L,
                                            "connectionAttemptImmediate" to true,
                                        )
                                    )
                                    connect(
                                        pendingId,
                                        pendingName.ifBlank { "SY02" },
                                        pendingAddress.ifBlank { pendingId },
                                        false,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // This must be assigned before startScan. Otherwise the first results would fail the
            // identity check in onScanResult and be discarded.
            rwSystemScanCallback = callback

            val scanSettings = android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            recordSy02NativeBleEvidence(
                "BluetoothLeScanner.startScan",
                mapOf("ScanSettings.SCAN_MODE_LOW_LATENCY" to true, "sessionId" to sessionId)
            )
            // No filters are passed, so every nearby device is delivered and filtering happens in
            // onScanResult.
            scanner.startScan(null, scanSettings, callback)
            emitDebugLog("rw_system_scan_started", mapOf("sessionId" to sessionId))
            true
        }.getOrElse { error ->
            recordSy02NativeBleEvidence(
                "BluetoothLeScanner.startScan",
                mapOf(
                    "throwable" to error.javaClass.simpleName,
                    "message" to (error.message ?: ""),
                    "sessionId" to sessionId,
                )
            )
            emitDebugLog(
                "rw_system_scan_start_failed",
                mapOf(
                    "sessionId" to sessionId,
                    "error" to (error.message ?: error.javaClass.simpleName),
                )
            )
            false
        }
    }

    private fun stopSystemFallbackScan(sessionId: Long) {
        // If no scan is active, this returns without logging.
        val scanner = rwSystemScanner ?: return
        // A failing stopScan is swallowed, so the fields below are always cleared.
        runCatching {
            recordSy02NativeBleEvidence(
                "BluetoothLeScanner.stopScan",
                mapOf("sessionId" to sessionId, "ScanCallback.count" to rwSystemScanCallbackCount)
            )
            val callback = rwSystemScanCallback
            callback?.let { cb ->
                scanner.stopScan(cb)
            }
        }
        rwSystemScanner = null
        rwSystemScanCallback = null
        // The count is logged but not reset here. It is reset when the next scan starts.
        emitDebugLog("rw_system_scan_stopped", mapOf("sessionId" to sessionId, "callbacks" to rwSystemScanCallbackCount))
    }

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
        }, RW_SYSTEM_SCAN_FALLBACK_DELAY_MS)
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
            advertisedName = normalizedRwDisplayName(device.bleName),
            bleMac = device.bleMac,
            rawHex = device.rawDataFlag,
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

    private fun newBleDeviceForConnect(
        identity: Sy02ScanIdentity?,
        cachedDevice: BleDevice?,
        id: String,
        name: String?,
        addressHint: String,
        bleMac: String,
        bleDeviceId: String,
        rawDataFlag: String,
    ): BleDevice = BleDevice().apply {
        // Each field prefers the scan identity, then the cached device, then the passed values,
        // skipping blanks. bleMac falls back to addressHint and finally id, so it is blank only
        // when id is. bleDeviceId and rawDataFlag may stay null. RSSI is 0 when nothing is known.
        this.bleName = identity?.name?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.bleName?.takeIf { it.isNotBlank() }
            ?: normalizedRwDisplayName(name)
        this.bleMac = identity?.bleMac?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.bleMac?.takeIf { it.isNotBlank() }
            ?: bleMac.takeIf { it.isNotBlank() }
            ?: addressHint.takeIf { it.isNotBlank() }
            ?: id
        this.bleDeviceId = identity?.bleDeviceId?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.bleDeviceId?.takeIf { it.isNotBlank() }
            ?: bleDeviceId.takeIf { it.isNotBlank() }
        this.rawDataFlag = identity?.rawDataFlag?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.rawDataFlag?.takeIf { it.isNotBlank() }
            ?: rawDataFlag.takeIf { it.isNotBlank() }
        this.bleRssi = identity?.rssi ?: cachedDevice?.bleRssi ?: 0
        // The chip platform the SDK's scan decoded picks the firmware update's path.
        cachedDevice?.let { this.chipPlatform = it.chipPlatform }
    }

    // Connection ownership is keyed by hardware identity, not by the display name.
    private fun connectionIdentityKeys(
        id: String?,
        addressHint: String?,
        device: BleDevice? = null,
    ): Set<String> = incomingIdentityKeys(id, addressHint, device)

    private fun isAutomaticConnectHeld(
        id: String,
        addressHint: String?,
        bleMac: String?,
        bleDeviceId: String?,
        rawDataFlag: String?,
    ): Boolean {
        // Read the volatile set once so the empty check and the lookup see the same snapshot.
        val holdKeys = connectionFailureHoldKeys
        if (holdKeys.isEmpty()) return false
        // An expired hold is cleared here, on the next connect check, rather than by a timer.
        if (!isRwReconnectCircuitOpen(System.currentTimeMillis(), connectionFailureHoldUntilMs)) {
            clearAutomaticConnectHold("expired_on_connect")
            return false
        }
        // Blank inputs normalize to empty and are dropped, so they can never match a held key.
        val keys = setOf(id, addressHint, bleMac, bleDeviceId, rawDataFlag)
            .map { normalizeBleKey(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        return keys.any { holdKeys.contains(it) }
    }

    internal fun isConnectionTransactionActive(): Boolean {
        return isRwConnectionTransactionActive(
            connectInFlight,
            rwScanning,
            !pendingAutoConnectId.isNullOrBlank(),
            connectionRecoveryScheduled,
        )
    }

    private fun clearAutomaticConnectHold(reason: String?) {
        // Return when nothing is held, so the token and the recovery counter change only when a
        // real hold is cleared.
        if (connectionFailureHoldKeys.isEmpty() && connectionFailureHoldUntilMs <= 0L) return
        connectionFailureHoldKeys = emptySet()
        connectionFailureHoldUntilMs = 0L
        // Every real clear gives a new token value.
        connectionFailureHoldToken += 1
        connectionRecoveryAttempts = 0
        resetVerifiedDirectBudget("connection_failure_hold_cleared")
        emitDebugLog(
            "rw_connection_failure_hold_cleared",
            mapOf("reason" to reason),
        )
    }

    private fun automaticRestoreAllowed(overrideUserPolicy: Boolean): Boolean {
        // Automatic restore stays off while an SDK maintenance operation is running.
        return maintenanceOperationName == null &&
            (overrideUserPolicy || (autoReconnectPolicyEnabled && !nativeManualDisconnectHold))
    }

    fun setAutoReconnectPolicy(enabled: Boolean, manualDisconnectHold: Boolean): Boolean {
        autoReconnectPolicyEnabled = enabled
        nativeManualDisconnectHold = manualDisconnectHold
        prefs().edit()
            .putBoolean("auto_reconnect_policy_enabled", enabled)
            .putBoolean("manual_disconnect_hold", manualDisconnectHold)
            .apply()
        emitDebugLog(
            "rw_auto_reconnect_policy_updated",
            mapOf(
                "enabled" to enabled,
                "manualDisconnectHold" to manualDisconnectHold,
            ),
        )
        // The restore runs on the single-thread executor, off the caller's thread and in order
        // with other queued work.
        if (shouldKickRwRestoreAfterPolicyUpdate(enabled, manualDisconnectHold)) {
            executor.execute {
                restoreLastConnectedFromNativePrefs("auto_reconnect_policy_updated")
            }
        }
        return true
    }

    private fun targetKeys(id: String?, addressHint: String?): Set<String> {
        return setOf(normalizeBleKey(id), normalizeBleKey(addressHint))
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun deviceKeys(device: BleDevice?): Set<String> {
        return setOf(
            normalizeBleKey(device?.bleMac),
            normalizeBleKey(device?.bleDeviceId),
            normalizeBleKey(device?.rawDataFlag),
        )
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun scanEvidenceKeys(id: String?, device: BleDevice?): Set<String> {
        return buildSet {
            normalizeBleKey(id).takeIf { it.isNotEmpty() }?.let(::add)
            addAll(deviceKeys(device))
        }
    }

    private fun rememberSystemScanEvidence(id: String?, device: BleDevice?) {
        val now = System.currentTimeMillis()
        scanEvidenceKeys(id, device).forEach { key ->
            systemScanEvidenceAtMs[key] = now
        }
    }

    private fun hasFreshSystemScanEvidence(id: String?, device: BleDevice?): Boolean {
        val now = System.currentTimeMillis()
        // Evidence counts for 12 s. For example, at now = 20000, oldest = 8000: a stamp of 8000 is
        // fresh, and 7999 is pruned.
        val ttlMs = SY02_SYSTEM_SCAN_EVIDENCE_TTL_MS
        val oldest = now - ttlMs
        // Stale entries are pruned on every check, keeping the map bounded by recent scans.
        systemScanEvidenceAtMs.entries.removeIf { it.value < oldest }
        return scanEvidenceKeys(id, device).any { key ->
            (systemScanEvidenceAtMs[key] ?: 0L) >= oldest
        }
    }

    private fun activeRwTargetKeys(): Set<String> {
        // A persisted target takes priority, so a stale live device cannot redirect matching once
        // a target is saved.
        val persistedTarget = restoreTargetFromAnyPrefs()
        val activeKeys = buildSet {
            addAll(targetKeys(persistedTarget?.first, persistedTarget?.third))
            // Fall back to the live device only when no persisted target is known.
            if (isEmpty()) addAll(targetKeys(currentDeviceId, currentDevice?.bleMac))
        }
            .filter { it.isNotEmpty() }
            .toSet()
        return activeKeys
    }

    private fun incomingIdentityKeys(
        id: String?,
        addressHint: String?,
        device: BleDevice? = null,
    ): Set<String> {
        return buildSet {
            addAll(targetKeys(id, addressHint))
            addAll(deviceKeys(device))
        }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun matchesActiveRwTarget(
        id: String?,
        addressHint: String?,
        device: BleDevice? = null,
    ): Boolean {
        val activeKeys = activeRwTargetKeys()
        // An empty target set accepts everything, so nothing is filtered before a target is known.
        if (activeKeys.isEmpty()) return true
        val incomingKeys = incomingIdentityKeys(id, addressHint, device)
        // An incoming event with no usable keys is accepted rather than rejected.
        if (incomingKeys.isEmpty()) return true
        return incomingKeys.any { activeKeys.contains(it) }
    }

    private fun callbackDeviceMatchesActiveTarget(device: BleDevice?): Boolean {
        val activeKeys = activeRwTargetKeys()
        if (activeKeys.isEmpty()) return true
        val deviceKeys = deviceKeys(device)
        if (deviceKeys.isEmpty()) return true
        return deviceKeys.any { activeKeys.contains(it) }
    }

    private fun scanDeviceMatchesActiveTarget(id: String?, device: BleDevice?): Boolean {
        val activeKeys = activeRwTargetKeys()
        if (activeKeys.isEmpty()) return true
        val scanKeys = incomingIdentityKeys(id, device?.bleMac, device)
        // Unlike the connect and callback checks, a scan result with no usable keys is rejected
        // while a target exists.
        if (scanKeys.isEmpty()) return false
        return scanKeys.any { activeKeys.contains(it) }
    }

    private fun looksLikeBleMac(value: String?): Boolean {
        val normalized = normalizeBleKey(value)
        // A value counts as a MAC only if its normalized form is exactly 12 characters of 0-9 or
        // a-f.
        return normalized.length == 12 && normalized.all { it in '0'..'9' || it in 'a'..'f' }
    }

    private fun resetPendingAutoConnect() {
        // Clearing the id also removes one input to isConnectionTransactionActive, which treats a
        // blank id as no pending connect.
        pendingAutoConnectId = null
        pendingAutoConnectName = ""
        pendingAutoConnectAddress = ""
        pendingAutoConnectDeadlineMs = 0L
        pendingAutoConnectWeakRssi = null
        // The weak-RSSI tracking is reset with the target so it cannot carry over to the next
        // pending connect.
        pendingAutoConnectWeakAtMs = 0L
        pendingAutoConnectWeakId = ""
    }

    private fun failPendingAutoConnect(
        id: String,
        name: String?,
        addressHint: String,
        reason: String,
        data: Map<String, Any?> = emptyMap(),
    ) {
        // putIfAbsent keeps an entry another thread inserted after the null check.
        devices[id] ?: run {
            devices.putIfAbsent(
                id,
                RwDeviceState(
                    id,
                    normalizedRwDisplayName(name),
                    addressHint.ifBlank { id },
                ),
            )
        }
        updateUiStatus(id, false, "failed", false)
        // Entries in data are added after the base keys, so a key in data replaces the matching
        // base value.
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "failed",
                "name" to normalizedRwDisplayName(name),
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to addressHint.ifBlank { id },
                "reason" to reason,
            ) + data,
        )
        emitDebugLog(
            "rw_auto_reconnect_failed",
            mapOf(
                "id" to id,
                "name" to name,
                "addressHint" to addressHint,
                "reason" to reason,
            ) + data,
        )
    }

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
                        "threshold" to RECONNECT_RSSI_MIN_DBM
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

  private fun persistDeviceState(
    id: String,
    name: String,
    addressHint: String,
  ) {
    // With both id and address blank there is no key to store under, so nothing is written.
    if (id.isBlank() && addressHint.isBlank()) return

    val p = prefs()
    val previousIdentityKeys = setOf(
      normalizeBleKey(p.getString("last_ble_mac", null)),
      normalizeBleKey(p.getString("last_ble_device_id", null)),
    ).filter { it.isNotEmpty() }.toSet()
    val nextIdentityKeys = setOf(
      normalizeBleKey(id),
      normalizeBleKey(addressHint),
    ).filter { it.isNotEmpty() }.toSet()
    // The identity counts as changed only when both sides have keys and no key is shared. If
    // either side is empty, the stored identity is kept.
    val identityChanged =
      previousIdentityKeys.isNotEmpty() &&
      nextIdentityKeys.isNotEmpty() &&
      previousIdentityKeys.intersect(nextIdentityKeys).isEmpty()

    p.edit()
      .putString("last_id", id.ifBlank { addressHint })
      .putString("last_name", name.ifBlank { "RW Ring" })
      .putString("last_address", addressHint.ifBlank { id })
      .also { editor ->
        if (identityChanged) {
          // None of the stored BLE identity keys match the new target, so the stored identity is dropped.
          editor
            .remove("last_ble_mac")
            .remove("last_ble_device_id")
            .remove("last_raw_data_flag")
            .putBoolean("last_identity_verified", false)
        }
      }
      .apply()
  }

  private fun persistDeviceInfoSnapshot(state: RwDeviceState) {
    val p = prefs()
    p.edit()
      .apply {
        // Battery values outside 0..100 remove the key. Restore then reads the -1 default and
        // yields a null battery instead of a bogus value.
        val batteryPercent = state.batteryPercent?.takeIf { it in 0..100 }
        if (batteryPercent != null) {
          putInt("last_battery", batteryPercent)
        } else {
          remove("last_battery")
        }
        putBoolean("last_battery_charging", state.batteryCharging)
        putString("last_battery_source", state.batterySource)
        putLong("last_battery_updated_at_ms", state.batteryUpdatedAtMs)
        // A firmware value that does not resolve leaves the previously stored firmware untouched
        // rather than overwriting it.
        if (isResolvableFirmwareVersion(state.firmwareVersion)) {
          putString("last_firmware", state.firmwareVersion)
        }
      }
      .apply()
  }

  private fun restorePersistedDeviceState() {
    val p = prefs()
    // Without a non-blank last_id there is nothing to restore, even if last_address is set.
    val restoredId = p.getString("last_id", null)?.takeIf { it.isNotBlank() } ?: return
    val restoredName = p.getString("last_name", null)?.ifBlank { "RW Ring" } ?: "RW Ring"
    val restoredAddress = p.getString("last_address", null)?.ifBlank { restoredId } ?: restoredId
    val restoredBattery = p.getInt("last_battery", -1).takeIf { it in 0..100 }
    val restoredBatterySource = p.getString("last_battery_source", null).orEmpty()
    val restoredBatteryUpdatedAt = p.getLong("last_battery_updated_at_ms", 0L)
    val restoredFirmware = p
      .getString("last_firmware", null)
      ?.takeIf(::isResolvableFirmwareVersion)
      ?: "-"

    val restoredIdentity = persistedSy02IdentityForTarget(restoredId, restoredAddress)
    // putIfAbsent keeps any live state already held for this id. The persisted snapshot only fills
    // a missing entry.
    devices.putIfAbsent(
      restoredId,
      RwDeviceState(
        id = restoredId,
        name = restoredName,
        addressHint = restoredAddress,
        batteryPercent = restoredBattery,
        batteryCharging = p.getBoolean("last_battery_charging", false),
        batterySource = restoredBatterySource,
        batteryUpdatedAtMs = restoredBatteryUpdatedAt,
        firmwareVersion = restoredFirmware,
        bleMac = restoredIdentity?.bleMac,
        bleDeviceId = restoredIdentity?.bleDeviceId,
        rawDataFlag = restoredIdentity?.rawDataFlag,
      ),
    )
  }

  private fun flutterPrefs(): SharedPreferences {
    return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
  }

  private fun flutterString(key: String): String {
    return flutterPrefs()
      .getString("flutter.$key", "")
      ?.trim()
      ?: ""
  }

  private fun restoreTargetFromFlutterLastConnected():
    Triple<String, String, String>? {
    val records = flutterPrefs().all
      .filterKeys { key ->
        key.startsWith("flutter.general.device.last_connected_json.user.") ||
          key == "flutter.general.device.last_connected_json"
      }
      .values
      .mapNotNull { it as? String }

    // Walk the records from last to first; the first decodable RW record wins.
    records.asReversed().forEach { jsonRaw ->
      runCatching {
        // Malformed JSON is swallowed by runCatching, so that record is skipped. The return inside
        // onSuccess leaves the whole function with the first non-null target.
        val item = JSONObject(jsonRaw)
        val vendor = item.optString("vendor", "").trim().lowercase()
        if (vendor != "rw") return@runCatching null
        val id = item.optString("id", "").trim()
        val addressHint = item.optString("addressHint", "").trim()
        if (id.isBlank() && addressHint.isBlank()) return@runCatching null
        val name = item.optString("name", "").trim().ifBlank { "RW Ring" }
        Triple(id.ifBlank { addressHint }, name, addressHint.ifBlank { id })
      }.onSuccess { target ->
        if (target != null) return target
      }
    }
    return null
  }

  /**
   * Any decodable record with a non-blank vendor other than "rw" makes this true. A blank vendor
   * does not count.
   */
  private fun hasExplicitNonRwFlutterLastConnected(): Boolean {
    flutterPrefs().all.forEach { (key, value) ->
      if (key != "flutter.general.device.last_connected_json" && !key.startsWith("flutter.general.device.last_connected_json.user.")) {
        return@forEach
      }
      val jsonRaw = value as? String ?: return@forEach
      runCatching {
        val item = JSONObject(jsonRaw)
        val vendor = item.optString("vendor", "").trim().lowercase()
        if (vendor.isNotEmpty() && vendor != "rw") return true
      }
    }
    return false
  }

  /**
   * Returns true only if a record with vendor "rw" comes before any record with another vendor.
   * Records that are undecodable or have a blank vendor are skipped.
   */
  private fun hasExplicitRwFlutterLastConnected(): Boolean {
    flutterPrefs().all.forEach { (key, value) ->
      if (key != "flutter.general.device.last_connected_json" && !key.startsWith("flutter.general.device.last_connected_json.user.")) {
        return@forEach
      }
      val jsonRaw = value as? String ?: return@forEach
      runCatching {
        val item = JSONObject(jsonRaw)
        val vendor = item.optString("vendor", "").trim().lowercase()
        if (vendor == "rw") return true
        // A decodable non-RW record met before any RW record ends the search.
        if (vendor.isNotEmpty() && vendor != "rw") return false
      }
    }
    return false
  }

  private fun restoreTargetFromAnyPrefs(): Triple<String, String, String>? {
    // Nothing is restored unless the Flutter last-connected records name RW first. The preferred
    // keys and native prefs are never consulted on their own.
    if (!hasExplicitRwFlutterLastConnected()) return null

    // Flutter's last connected record takes precedence over the preferred keys and the native prefs.
    restoreTargetFromFlutterLastConnected()?.let { return it }

    val preferredId = flutterString("rw_ble.preferred.id")
    val preferredName = flutterString("rw_ble.preferred.name")
    val preferredAddress = flutterString("rw_ble.preferred.address")
    if (preferredId.isNotBlank() || preferredAddress.isNotBlank()) {
      return Triple(
        preferredId.ifBlank { preferredAddress },
        preferredName.ifBlank { "RW Ring" },
        preferredAddress.ifBlank { preferredId },
      )
    }

    val nativePrefs = prefs()
    val id = nativePrefs.getString("last_id", "")?.trim().orEmpty()
    val name = nativePrefs.getString("last_name", "")?.trim().orEmpty()
    val address = nativePrefs.getString("last_address", "")?.trim().orEmpty()
    if (id.isBlank() && address.isBlank()) return null
    val targetId = id.ifBlank { address }
    val targetName = name.ifBlank { "RW Ring" }
    val targetAddress = address.ifBlank { id }
    return Triple(targetId, targetName, targetAddress)
  }

  fun restoreLastConnectedFromNativePrefs(
    reason: String = "native_boot",
    overrideUserPolicy: Boolean = false,
  ): Boolean {
    // Checks run in a fixed order: active vendor, user policy, active transaction, throttle, then
    // target. Each skip logs its own reason and returns false.
    if (isF01ActiveVendor()) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "active_vendor_f01"),
      )
      return false
    }
    if (!automaticRestoreAllowed(overrideUserPolicy)) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf(
          "reason" to reason,
          "skip" to if (nativeManualDisconnectHold) "manual_disconnect_hold" else "auto_reconnect_disabled",
        ),
      )
      return false
    }
    if (isConnectionTransactionActive()) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "transaction_active"),
      )
      return false
    }
    val now = System.currentTimeMillis()
    // Restores are throttled to one kick per 3 s. The timestamp is only set once a connect is
    // actually started, so skipped calls never extend the window. For example, with a kick at
    // 10_000 ms, a call at 12_500 is skipped and one at 13_000 proceeds.
    if (now - lastNativeRestoreKickMs < 3_000L) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "throttle"),
      )
      return false
    }
    val target = restoreTargetFromAnyPrefs()
    if (target == null) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "no_target"),
      )
      return false
    }
    val id = target.first.trim()
    val name = target.second.trim().ifBlank { "RW Ring" }
    val addressHint = target.third.trim().ifBlank { id }
    if (id.isBlank() && addressHint.isBlank()) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "blank_target"),
      )
      return false
    }
    val driverIsReady =
      postConnectReady &&
      transportConnected &&
      devices[id]?.connected == true &&
      matchesActiveRwTarget(id, addressHint)
    if (driverIsReady) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "already_ready"),
      )
      // Returns true with no action, because the requested target is already connected and ready.
      return true
    }
    // This requires the ready gate to belong to the current connectionEpoch. A gate left from an
    // older epoch falls through to a fresh connect.
    if (
      transportConnected &&
      !postConnectReady &&
      postConnectReadyGateEpoch == connectionEpoch &&
      matchesActiveRwTarget(id, addressHint)
    ) {
      // The transport is up and the ready gate belongs to the current epoch: join it instead of reconnecting.
      joinRwProtocolObservation(id, "restore_already_observing")
      return true
    }
    // The throttle stamp is set before connect(), so a second restore that arrives while this
    // connect is starting falls inside the window.
    lastNativeRestoreKickMs = now
    val targetId = id.ifBlank { addressHint }
    // The target is persisted before connecting so a later restore finds it in the native prefs.
    // If the stored BLE identity keys share nothing with the target, this also drops them.
    persistDeviceState(targetId, name, addressHint.ifBlank { id })
    emitDebugLog(
      "rw_native_restore_start",
      mapOf("reason" to reason, "id" to targetId, "name" to name, "addressHint" to addressHint.ifBlank { id }),
    )
    connect(targetId, name, addressHint.ifBlank { id }, userInitiated = false)
    return true
  }

  fun clearAllPersistedBleState(): Boolean {
    disconnectWithReason("clear_all_persisted_ble_state")
    resetPendingAutoConnect()
    connectInFlight = false
    resetPostConnectSessionState()
    // Bumping the token means anything still holding the previous token value no longer matches
    // it.
    postConnectReadyToken += 1
    // Only the native prefs are cleared. The Flutter last-connected and preferred keys are left,
    // so a later restore can still find an RW target there.
    prefs().edit().clear().apply()
    devices.clear()
    scannedBleDevices.clear()
    scannedSy02Identities.clear()
    systemScanEvidenceAtMs.clear()
    currentDevice = null
    currentDeviceId = null
    return true
  }

  fun unbindDevice(completion: (Map<String, Any?>) -> Unit) {
    runRwMaintenanceOperation(
      "unbind",
      "unbindJL",
      Sy02UnbindAckPolicy::matches,
      { finish -> RwBleControllerUnbindCallback(this, finish) },
      { DHBleSdk.unbindJL() },
      completion,
    )
  }

    fun restoreFactorySettings(completion: (Map<String, Any?>) -> Unit) {
        runRwMaintenanceOperation(
            operation = "factory_reset",
            command = "CONTROL_DEVICE_RECOVERY",
            callbackFactory = { onFinish -> FactoryResetCallback(this, onFinish) },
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
        mainHandler.postDelayed({ finishMaintenance(false, "timeout", null) }, RW_MAINTENANCE_TIMEOUT_MS)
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

    private fun noteRwSyncCoreCallback(metric: String) {
        // Callbacks are ignored outside a bulk sync and after its terminal event.
        if (!rwHistoryBulkSyncActive || syncTerminalSent) return
        rwSyncCoreCallbacksSeen.add(metric)
        rwSyncLastCoreCallbackAtMs = System.currentTimeMillis()
        sy02SessionLogger.record(
            "sync_core_callback",
            mapOf("session" to syncSessionId, "metric" to metric, "count" to (rwSyncBatchStatsMap()[metric] ?: 0)),
        )
    }

    private fun rwSyncBatchStatsMap(): Map<String, Any> = mapOf(
        "steps" to rwSyncBatchStats.steps,
        "sleep" to rwSyncBatchStats.sleep,
        "heartRate" to rwSyncBatchStats.heartRate,
        "bloodPressure" to rwSyncBatchStats.bloodPressure,
        "spo2" to rwSyncBatchStats.spo2,
        "hrv" to rwSyncBatchStats.hrv,
        "stress" to rwSyncBatchStats.stress,
        "temperature" to rwSyncBatchStats.temperature,
        "bloodSugar" to rwSyncBatchStats.bloodSugar,
        "muslimCount" to rwSyncBatchStats.muslimCount
    )

    internal fun sendMeasurementState(measurement: String, state: String, extra: Map<String, Any?> = emptyMap()) {
        val publicMeasurement = publicMeasurementType(measurement)
        // extra is merged last, so its keys override the base fields.
        sendEvent(
            "measurement_state",
            mutableMapOf<String, Any?>(
                "measurement" to publicMeasurement,
                "typeName" to publicMeasurement,
                "metricType" to publicMeasurement,
                "state" to state,
                "vendor" to VENDOR,
                "source" to SOURCE
            ).also { it.putAll(extra) }
        )
    }

    /**
     * Candidates are uiVersion, deviceNo, then deviceClazz, each trimmed. For example, uiVersion
     * "1.0.0" with deviceNo " A1 " gives "A1".
     */
    internal fun resolvedFirmwareVersion(data: FirmVersionBean?): String {
        val candidates = listOfNotNull(data?.uiVersion, data?.deviceNo, data?.deviceClazz)
            .map { it.trim() }
        // "1.0.0" is used only when no other non-empty candidate exists. "-" is returned when all
        // are empty or null.
        return candidates.firstOrNull { it.isNotEmpty() && it != "-" && it != "1.0.0" }
            ?: candidates.firstOrNull { it.isNotEmpty() }
            ?: "-"
    }

    internal fun firmwareVersionRawMap(data: FirmVersionBean?): Map<String, Any?> {
        if (data == null) return emptyMap()
        return mapOf(
            "uiVersion" to data.getUiVersion(),
            "deviceNo" to data.getDeviceNo(),
            "deviceClazz" to data.getDeviceClazz(),
            "screenType" to data.getScreenType(),
            "screenWidth" to data.getScreenWidth(),
            "screenHeight" to data.getScreenHeight()
        )
    }

    private fun emitHistorySyncProgress(progress: Int) {
        val normalized = progress.coerceIn(0, 100)
        // Progress never moves backwards, and the same value is re-sent only when it is 0 or 100.
        if (normalized < syncProgress) return
        if (normalized == syncProgress && normalized != 0 && normalized != 100) return

        // 限流：进度增幅小于 3 且距上次发送不足 350ms 时不发送（0 和 100 除外）。
        val now = System.currentTimeMillis()
        // syncProgress is updated before the throttle check, so suppressed values still raise the
        // floor for the next call.
        syncProgress = normalized
        if (
            normalized != 0 &&
            normalized != 100 &&
            lastSyncProgressEventValue >= 0 &&
            normalized - lastSyncProgressEventValue < 3 &&
            now - lastSyncProgressEventAtMs < 350
        ) {
            return
        }
        lastSyncProgressEventAtMs = now
        lastSyncProgressEventValue = normalized
        sendEvent(
            "history_sync_progress",
            mapOf(
                "progress" to normalized,
                "vendor" to VENDOR,
                "source" to SOURCE
            )
        )
    }

    private fun markSyncStage(progress: Int) {
        emitHistorySyncProgress(progress)
    }

    private fun currentSyncDevicePayload(): Map<String, Any?> {
        val current = connectedState()
        val saved = restoreTargetFromAnyPrefs()
        // The live state comes first, then the saved target, then the stored id, then the device
        // MAC.
        val id = current?.id?.takeIf { it.isNotBlank() }
            ?: saved?.first?.takeIf { it.isNotBlank() }
            ?: currentDeviceId?.takeIf { it.isNotBlank() }
            ?: currentDevice?.bleMac?.takeIf { it.isNotBlank() }
        val name = current?.name?.takeIf { it.isNotBlank() }
            ?: saved?.second?.takeIf { it.isNotBlank() }
            ?: currentDevice?.bleName?.takeIf { it.isNotBlank() }
            ?: "SY02"
        // The map holds non-null values only, so optional fields are added only when non-blank.
        return mutableMapOf<String, Any>(
            "vendor" to VENDOR,
            "source" to SOURCE,
            "name" to name,
            "displayName" to name,
            "connected" to true,
            "busy" to true
        ).apply {
            id?.let { put("id", it); put("deviceId", it) }
            (current?.addressHint?.takeIf { it.isNotBlank() } ?: saved?.third?.takeIf { it.isNotBlank() })?.let { put("addressHint", it) }
            current?.bleMac?.takeIf { it.isNotBlank() }?.let { put("bleMac", it) }
            current?.bleDeviceId?.takeIf { it.isNotBlank() }?.let { put("bleDeviceId", it) }
            current?.rawDataFlag?.takeIf { it.isNotBlank() }?.let { put("rawDataFlag", it) }
        }
    }

    private fun emitHistoryMetricReady(metric: String, progress: Int, count: Int) {
        // Metric-ready events are sent only during a bulk history sync.
        if (!rwHistoryBulkSyncActive) return
        emitHistorySyncProgress(progress)
        sendEvent(
            "history_metric_ready",
            (currentSyncDevicePayload() + mapOf(
                "metric" to metric,
                "progress" to progress.coerceIn(0, 100),
                "count" to count.coerceAtLeast(0),
                "batchStats" to rwSyncBatchStatsMap()
            ))
        )
    }

    private fun finishHistorySyncFailedIfActive(session: Int, reason: String) {
        // This returns early when no sync ever started, when the session is stale, or when a
        // terminal event was already sent. That way at most one failed terminal goes out per
        // session.
        if ((session <= 0 && !rwHistoryBulkSyncActive && syncProgress <= 0) || session != syncSessionId || syncTerminalSent) return
        syncTerminalSent = true
        rwHistoryBulkSyncActive = false
        // Bumping the token means any check against the earlier token value no longer matches.
        sy02SyncAttemptToken += 1
        sy02SyncRecoveryReconnect = false
        // runCatching keeps a throwing removal from stopping the rest of the teardown.
        activeSyncCallback?.let { runCatching { DHBleSdk.removeHealthDataCallBack(it) } }
        activeSyncCallback = null
        sy02SyncState.cancel()
        syncSdkInvocationActive = false
        sy02SyncAttemptStartedAtMs = 0L
        sy02SyncAttemptProgressAtMs = 0L
        lastSyncFinishedAtMs = System.currentTimeMillis()
        // Only link-type reasons update the last link failure time and reason.
        if (isLinkFailureReason(reason)) {
            lastLinkFailureAtMs = lastSyncFinishedAtMs
            lastLinkFailureReason = reason
        }
        connectedState()?.let { st ->
            st.status = if (st.connected) "connected" else "disconnected"
            st.busy = false
            emitDeviceState(st)
        }
        val failedPayload = currentSyncDevicePayload() + mapOf(
            "state" to "failed",
            "reason" to reason,
            "connected" to (connectedState()?.connected == true),
            "busy" to false,
            "progress" to syncProgress.coerceIn(0, 100),
            "batchStats" to rwSyncBatchStatsMap()
        )
        // Both events carry the same payload, so listeners of either one see the failure.
        sendEvent("history_sync", failedPayload)
        sendEvent("history_sync_done", failedPayload)
        emitDebugLog("rw_sync_failed_done", mapOf("session" to session, "reason" to reason, "progress" to syncProgress))
    }

    private fun emitRealtimeStoppedForActive(reason: String) {
        // The list is copied before clearing, so stop events still name every measurement.
        val active = activeRealtimeMeasurements.toList()
        if (active.isEmpty()) {
            disposeAllRealtimeCallbacks()
            return
        }
        activeRealtimeMeasurements.clear()
        realtimeFirstSampleSeen.clear()
        active.forEach { measurement ->
            disposeRealtimeCallbacks(measurement)
            sendMeasurementState(measurement, "stopped", mapOf("reason" to reason))
        }
        // This also disposes callbacks registered for types that were never in the active set.
        disposeAllRealtimeCallbacks()
        emitDebugLog("rw_realtime_active_stopped", mapOf("reason" to reason, "measurements" to active))
    }

    internal fun disposeRealtimeCallbacks(publicType: String) {
        // The entry is removed before its callbacks run, so each dispose runs at most once.
        // runCatching lets the remaining ones run if one throws.
        realtimeDataCallbacks.remove(publicType)?.forEach { dispose ->
            runCatching { dispose() }
        }
    }

    private fun disposeAllRealtimeCallbacks() {
        realtimeDataCallbacks.keys.toList().forEach { disposeRealtimeCallbacks(it) }
    }

    private fun isResolvableFirmwareVersion(version: String): Boolean {
        val text = version.trim()
        // An em dash counts as unresolved, just like "-".
        return text.isNotEmpty() && text != "-" && text != "—"
    }

    internal fun applyBatterySnapshot(
        state: RwDeviceState,
        rawBattery: Int?,
        charging: Boolean,
        source: String
    ): Boolean {
        // A value outside 0..100 is treated as invalid. The previous percent is kept and only the
        // charging flag is applied.
        val incoming = rawBattery?.takeIf { it in 0..100 }
        if (incoming == null) {
            if (rawBattery != null) {
                val previous = state.batteryPercent
                val previousCharging = state.batteryCharging
                state.batteryCharging = charging
                emitDebugLog("rw_battery_invalid_kept_previous", mapOf(
                    "source" to source,
                    "incoming" to rawBattery,
                    "previousBattery" to previous,
                    "previousCharging" to previousCharging,
                    "charging" to charging,
                    "id" to state.id
                ))
                // State is persisted and emitted only if charging changed or no percent was ever
                // known.
                if (previousCharging != charging || previous == null) {
                    persistDeviceInfoSnapshot(state)
                    refreshResidentNotification(state, "connected")
                    emitDeviceState(state, "battery_updated")
                }
                // An invalid percent always returns false, even when the charging flag changed.
                return false
            }
            // With no percent reported, a change in charging state alone is still applied and
            // returns true.
            if (state.batteryCharging != charging) {
                val previousCharging = state.batteryCharging
                state.batteryCharging = charging
                emitDebugLog("rw_battery_charging_applied_without_percent", mapOf(
                    "source" to source,
                    "incoming" to rawBattery,
                    "previousBattery" to state.batteryPercent,
                    "previousCharging" to previousCharging,
                    "charging" to charging,
                    "id" to state.id
                ))
                persistDeviceInfoSnapshot(state)
                refreshResidentNotification(state, "connected")
                emitDeviceState(state, "battery_updated")
                return true
            }
            val reason = if (state.batteryPercent == null) "no_previous" else null
            if (reason != null) {
                emitDebugLog("rw_battery_empty_ignored", mapOf("source" to source, "reason" to reason))
            } else {
                emitDebugLog("rw_battery_empty_ignored", mapOf("source" to source, "incoming" to rawBattery, "previous" to state.batteryPercent))
            }
            return false
        }
        val previous = state.batteryPercent
        val previousCharging = state.batteryCharging
        state.batteryPercent = incoming
        state.batteryCharging = charging
        state.batterySource = source
        state.batteryUpdatedAtMs = System.currentTimeMillis()
        emitDebugLog("rw_battery_applied", mapOf(
            "source" to source,
            "rawBattery" to rawBattery,
            "previousBattery" to previous,
            "previousCharging" to previousCharging,
            "batteryPercent" to incoming,
            "charging" to charging,
            "id" to state.id,
            "bleMac" to state.bleMac
        ))
        persistDeviceInfoSnapshot(state)
        // Only a valid percent marks the battery as seen and can complete post-connect readiness.
        postConnectBatterySeen = true
        refreshResidentNotification(state, "connected")
        emitDeviceState(state, "battery_updated")
        completePostConnectReadyIfNeeded(postConnectReadyToken, "battery")
        return true
    }

    /**
     * Blocks the calling thread while polling with Thread.sleep, for up to the clamped timeout.
     * Interruption propagates to the caller.
     */
    @Throws(InterruptedException::class)
    fun ensureBackgroundSyncConnection(reason: String, waitTimeoutMs: Long): Map<String, Any?> {
        val leaseId = UUID.randomUUID().toString()
        // The lease maps to an absolute expiry 12 minutes ahead (720_000 ms). Any live lease
        // counts toward backgroundLeaseCount, so it holds the link open until it is released or
        // the wait times out.
        backgroundSyncLeases[leaseId] = System.currentTimeMillis() + RW_BACKGROUND_LEASE_MAX_MS
        // A new lease cancels any silent disconnect left pending by an earlier timeout or release,
        // so the connection this call is waiting for is not torn down.
        workerReleasePending = false
        // Removing the callback first keeps a single guardian run queued and drops any 30 s
        // delayed retry that is still waiting.
        mainHandler.removeCallbacks(deviceGuardianRunnable)
        mainHandler.post(deviceGuardianRunnable)
        val target = restoreTargetFromAnyPrefs()
        if (target == null) {
            // The lease is dropped at once so a missing target does not keep the connection held.
            backgroundSyncLeases.remove(leaseId)
            return mapOf(
                "connected" to false,
                "reason" to "no_persisted_rw_target"
            )
        }
        val targetKeys = targetKeys(target.first, target.third)
        getDiagnosticsSnapshot().let { snapshot ->
            val snapshotDeviceId = snapshot["currentDeviceId"]?.toString().orEmpty()
            val snapshotMac = snapshot["connectedMac"]?.toString().orEmpty()
            val sameDevice = targetKeys.contains(normalizeBleKey(snapshotDeviceId)) ||
                targetKeys.contains(normalizeBleKey(snapshotMac))
            // Every flag must hold, and readyConnectionEpoch must equal connectionEpoch, so
            // readiness left over from an earlier connection is not accepted. The device must
            // match the persisted target by id or by MAC.
            if (
                snapshot["connected"] == true &&
                snapshot["connectReady"] == true &&
                snapshot["transportConnected"] == true &&
                snapshot["systemGattConnected"] == true &&
                snapshot["sdkConnected"] == true &&
                snapshot["readyConnectionEpoch"] == snapshot["connectionEpoch"] &&
                snapshot["connectInFlight"] != true &&
                sameDevice
            ) {
                // On this early return the lease is never added to workerConnectionLeases.
                // Releasing it later therefore never triggers a silent disconnect.
                return mapOf(
                    "connected" to true,
                    "leaseId" to leaseId,
                    "deviceId" to snapshotDeviceId
                )
            }
            // 未连接且没有进行中的连接时，登记为后台连接所有者，
            // 超时或释放租约时据此静默断开。
            if (snapshot["connected"] != true && snapshot["connectInFlight"] != true) {
                workerConnectionLeases.add(leaseId)
            }
        }
        val startedAt = System.currentTimeMillis()
        val fallbackMac = normalizedMacOrNull(target.third) ?: normalizedMacOrNull(target.first)
        var directFallbackStarted = false
        restoreLastConnectedFromNativePrefs(reason, overrideUserPolicy = true)
        // The timeout is clamped to 1–30 s, so 500 becomes 1_000 and 60_000 becomes 30_000. With
        // 250 ms polls that is at most about 120 checks.
        val deadline = System.currentTimeMillis() + waitTimeoutMs.coerceIn(1_000L, 30_000L)
        while (System.currentTimeMillis() < deadline) {
            val snapshot = getDiagnosticsSnapshot()
            val snapshotDeviceId = snapshot["currentDeviceId"]?.toString().orEmpty()
            val snapshotMac = snapshot["connectedMac"]?.toString().orEmpty()
            val sameDevice = targetKeys.contains(normalizeBleKey(snapshotDeviceId)) ||
                targetKeys.contains(normalizeBleKey(snapshotMac))
            if (
                snapshot["connected"] == true &&
                snapshot["connectReady"] == true &&
                snapshot["transportConnected"] == true &&
                snapshot["systemGattConnected"] == true &&
                snapshot["sdkConnected"] == true &&
                snapshot["readyConnectionEpoch"] == snapshot["connectionEpoch"] &&
                snapshot["connectInFlight"] != true &&
                sameDevice
            ) {
                return mapOf(
                    "connected" to true,
                    "leaseId" to leaseId,
                    "deviceId" to snapshotDeviceId
                )
            }
            // The direct connect fallback fires at most once, only for remote_measure reasons, and
            // only 12 s after startedAt. startedAt is taken before the restore call, so that
            // call's time counts. With a clamped timeout of 12 s or less the deadline ends the
            // loop before the fallback can fire.
            if (
                reason.startsWith("remote_measure", ignoreCase = true) &&
                !directFallbackStarted &&
                fallbackMac != null &&
                snapshot["connected"] != true &&
                snapshot["connectInFlight"] != true &&
                System.currentTimeMillis() - startedAt >= RW_BACKGROUND_DIRECT_CONNECT_FALLBACK_MS
            ) {
                emitDebugLog("rw_background_direct_connect_fallback", mapOf("reason" to reason, "id" to target.first, "addressHint" to target.third))
                connect(target.first, target.second, target.third, false, fallbackMac, fallbackMac)
                directFallbackStarted = true
            }
            Thread.sleep(250)
        }
        // 超时：释放这次租约；若本租约登记过后台连接所有者，则标记待静默断开。
        backgroundSyncLeases.remove(leaseId)
        // Only a lease that registered as the owner of the background connection marks a silent
        // disconnect as pending.
        if (workerConnectionLeases.remove(leaseId)) {
            workerReleasePending = true
        }
        // This runs on the calling thread, unlike the executor hops used by the guardian and by
        // lease release.
        releaseWorkerConnectionIfIdle("connection_timeout")
        return mapOf(
            "connected" to false,
            "reason" to "connection_timeout",
            "deviceId" to target.first
        )
    }

    /**
     * Returns false for blank ids and for ids already released or already timed out, so a repeated
     * release is a no-op. The idle check runs on the executor, not on the caller's thread.
     */
    fun releaseBackgroundSyncLease(leaseId: String): Boolean {
        if (leaseId.isBlank()) return false
        val tracked = backgroundSyncLeases.remove(leaseId) != null
        val isOwner = workerConnectionLeases.remove(leaseId)
        if (tracked && isOwner) {
            workerReleasePending = true
        }
        if (tracked) {
            executor.execute { releaseWorkerConnectionIfIdle("lease_released") }
        }
        return tracked
    }

    private fun hasGeneralResidentPolicy(): Boolean = flutterPrefs().getBoolean("flutter.general.keep_alive", false)

    /**
     * syncPending also covers a sync session that has started (syncSessionId > 0) but has not yet
     * sent its terminal event.
     */
    internal fun releaseWorkerConnectionIfIdle(reason: String) {
        val companionPersistent = SampleBleService.isCompanionEnabled(context)
        val generalResidentPolicy = hasGeneralResidentPolicy()
        val syncPending = rwHistoryBulkSyncActive || (syncSessionId > 0 && !syncTerminalSent)
        if (shouldReleaseRwWorkerConnection(
                leaseCount = backgroundSyncLeases.size,
                guardianEnabled = deviceGuardianEnabled,
                companionEnabled = companionPersistent,
                generalResidentPolicy = generalResidentPolicy,
                activeMeasurementCount = activeRealtimeMeasurements.size,
                syncActive = syncPending
            )
        ) {
            // 可以释放时，只有存在待释放的后台连接才静默断开。
            if (!workerReleasePending) return
            // Cleared before disconnecting so a later guardian or lease run does not disconnect a
            // second time.
            workerReleasePending = false
            // A null currentDeviceId is passed as an empty id.
            val targetId = currentDeviceId.orEmpty()
            emitDebugLog("rw_background_lease_silent_release", mapOf("reason" to reason, "id" to targetId))
            disconnectNow(targetId, manualHold = false, silentBackgroundRelease = true)
            return
        }
        emitDebugLog(
            "rw_background_lease_release_deferred",
            mapOf(
                "reason" to reason,
                "leaseCount" to backgroundSyncLeases.size,
                "guardianEnabled" to deviceGuardianEnabled,
                "companionEnabled" to companionPersistent,
                "generalResidentPolicy" to generalResidentPolicy,
                "activeRealtimeCount" to activeRealtimeMeasurements.size,
                "syncActive" to syncPending
            )
        )
        // While release is blocked and a disconnect is pending, the guardian re-checks every 30 s.
        // Removing the callback first keeps only one retry queued.
        if (workerReleasePending) {
            mainHandler.removeCallbacks(deviceGuardianRunnable)
            mainHandler.postDelayed(deviceGuardianRunnable, 30_000L)
        }
    }

    /**
     * Raw values are stored as received, and null is allowed. errorCode defaults to null, so a
     * successful read clears an earlier error code.
     */
    internal fun recordBatteryRawSnapshot(
        batteryByte: Int?,
        descriptionState: Int?,
        source: String,
        errorCode: Int? = null
    ) {
        lastBatteryRawPower = batteryByte
        lastBatteryRawPowerStatus = descriptionState
        lastBatterySource = source
        lastBatteryAtMs = System.currentTimeMillis()
        lastBatteryErrorCode = errorCode
    }

    /**
     * Returns false only for an unresolvable version, and then leaves both state and prefs
     * untouched. Every other input returns true.
     */
    internal fun applyFirmwareSnapshot(state: RwDeviceState, firmwareVersion: String, source: String): Boolean {
        if (!isResolvableFirmwareVersion(firmwareVersion)) {
            emitDebugLog(
                "rw_firmware_empty_ignored",
                mapOf("source" to source, "incoming" to firmwareVersion, "previous" to state.firmwareVersion)
            )
            return false
        }
        val now = System.currentTimeMillis()
        firmwareDiagnostics.markSuccess(state.id, firmwareVersion, source)
        // The cached firmware is written for every accepted version; the check
        // below only decides whether a new update event is emitted.
        prefs().edit()
            .putString("last_firmware", firmwareVersion)
            .putString("last_firmware_source", source)
            .putLong("last_firmware_updated_at_ms", now)
            .apply()
        // Deduplication: the same device reporting the same version within 30 s of the last
        // emitted event emits nothing new. For example, a re-report after 10 s is skipped, and one
        // after 31 s emits again. Firmware still counts as seen, and the ready gate is still
        // offered completion.
        if (
            state.firmwareVersion == firmwareVersion &&
            lastFirmwareEventId == state.id &&
            lastFirmwareEventVersion == firmwareVersion &&
            now - lastFirmwareEventAtMs < 30_000L
        ) {
            postConnectFirmwareSeen = true
            completePostConnectReadyIfNeeded(postConnectReadyToken, "firmware_cached")
            return true
        }
        state.firmwareVersion = firmwareVersion
        persistDeviceInfoSnapshot(state)
        postConnectFirmwareSeen = true
        lastFirmwareEventId = state.id
        lastFirmwareEventVersion = firmwareVersion
        lastFirmwareEventAtMs = now
        emitDeviceState(state, type = "firmware_version_updated")
        emitDebugLog(
            "rw_firmware_diagnostics_success",
            mapOf("id" to state.id, "version" to firmwareVersion, "source" to source, "observedAtMs" to now)
        )
        completePostConnectReadyIfNeeded(postConnectReadyToken, "firmware")
        return true
    }

    private fun beginPostConnectReadyGate(id: String, epoch: Long = connectionEpoch) {
        val state = devices[id] ?: return
        if (epoch != connectionEpoch || !transportConnected) {
            emitDebugLog("rw_ready_gate_rejected", mapOf("id" to id, "epoch" to epoch, "currentEpoch" to connectionEpoch, "transportConnected" to transportConnected))
            return
        }
        // A gate already open for this epoch is not restarted while it is still waiting. Once it
        // has completed, a new call opens a fresh gate with a new token.
        if (postConnectReadyGateEpoch == epoch && !postConnectReady) {
            emitDebugLog("rw_ready_gate_already_active", mapOf("id" to id, "epoch" to epoch, "token" to postConnectReadyToken))
            return
        }
        // Bumping the token invalidates probes scheduled by an earlier gate, because each probe
        // compares its captured token with postConnectReadyToken.
        postConnectReadyToken += 1
        val token = postConnectReadyToken
        postConnectReadyGateEpoch = epoch
        postConnectReady = false
        postConnectInfoProbeAttempts = 0
        protocolReadinessStartedAtMs = System.currentTimeMillis()
        protocolReadinessRetryAtMs = 0L
        protocolReadinessTerminalAtMs = 0L
        protocolReadinessRetryIssued = false
        protocolReadinessFailureRecorded = false
        emitDebugLog(
            "rw_ready_gate_keep_cached_battery",
            mapOf(
                "id" to id,
                "cachedBattery" to state.batteryPercent,
                "reason" to "keep_until_fresh_read"
            )
        )
        applyRwWaitingForProtocolUi(state)
        emitDebugLog(
            "rw_firmware_diagnostics_connection_ready",
            mapOf(
                "id" to id,
                "snapshot" to firmwareDiagnostics.snapshot(id)
            )
        )
        emitDebugLog(
            "rw_ready_gate_start",
            mapOf(
                "id" to id,
                "token" to token,
                "epoch" to epoch,
                "batterySeen" to postConnectBatterySeen,
                "firmwareSeen" to postConnectFirmwareSeen,
                "functionMenuSeen" to postConnectFunctionMenuSeen,
                "businessDataSeen" to postConnectBusinessDataSeen,
                "batteryPercent" to state.batteryPercent,
                "firmwareVersion" to state.firmwareVersion,
                "addressHint" to state.addressHint,
                "bleMac" to (state.bleMac ?: ""),
                "bleDeviceId" to (state.bleDeviceId ?: ""),
                "rawDataFlag" to (state.rawDataFlag ?: "")
            )
        )
        // The postConnect*Seen flags are not reset here. Evidence already recorded lets the gate
        // complete at once, without scheduling probes.
        val readyEvidence = currentRwReadyEvidence()
        if (RwProtocolReadinessPolicy.hasProtocolEvidence(readyEvidence)) {
            completePostConnectReadyIfNeeded(token, "protocol_evidence_cached", epoch)
            return
        }
        scheduleProtocolReadinessProbes(token, epoch)
    }

    private fun restoreFirmwareDiagnostics() {
        val prefs = prefs()
        // Without a stored non-blank last_id nothing is restored.
        val id = prefs.getString("last_id", null)?.takeIf { it.isNotBlank() } ?: return
        firmwareDiagnostics.restoreVersion(
            id,
            prefs.getString("last_firmware", "") ?: "",
            prefs.getLong("last_firmware_updated_at_ms", 0L),
            "cache:${prefs.getString("last_firmware_source", "rw_sdk") ?: ""}"
        )
        // A persisted outcome of started or in_progress means the update never reached an end
        // state before restore, so it is recorded as interrupted by disconnect.
        val outcome = prefs.getString("firmware_diag_ota_outcome", "idle") ?: ""
        firmwareDiagnostics.restoreOta(
            deviceId = id,
            previousVersion = prefs.getString("firmware_diag_ota_previous", "") ?: "",
            targetVersion = prefs.getString("firmware_diag_ota_target", "") ?: "",
            startedAtMs = prefs.getLong("firmware_diag_ota_started_at_ms", 0L),
            endedAtMs = prefs.getLong("firmware_diag_ota_ended_at_ms", 0L),
            outcome = outcome,
            failureStage = prefs.getString("firmware_diag_ota_failure_stage", "") ?: "",
            failureReason = prefs.getString("firmware_diag_ota_failure_reason", "") ?: "",
            inProgress = outcome == "started" || outcome == "in_progress"
        )
    }

    private fun currentRwReadyEvidence(): RwConnectionReadyEvidence =
        RwConnectionReadyEvidence(
            transportConnected = transportConnected,
            systemGattConnected = systemGattConnectedForCurrentDevice(),
            sdkConnected = sdkBleConnected(),
            batterySeen = postConnectBatterySeen,
            firmwareSeen = postConnectFirmwareSeen,
            functionMenuSeen = postConnectFunctionMenuSeen,
            businessDataSeen = postConnectBusinessDataSeen
        )

    private fun scheduleProtocolReadinessProbes(token: Int, epoch: Long) {
        RwProtocolReadinessPolicy.probeDelaysFromGateStartMs().forEachIndexed { index, delayMs ->
            mainHandler.postDelayed(
                {
                    executor.execute {
                        // Each probe re-checks token, epoch, readiness and transport when it runs,
                        // so probes from a superseded gate or a dropped connection do nothing.
                        if (token != postConnectReadyToken || epoch != connectionEpoch || postConnectReady || !transportConnected) return@execute
                        val readyEvidence = currentRwReadyEvidence()
                        if (RwProtocolReadinessPolicy.hasProtocolEvidence(readyEvidence)) {
                            completePostConnectReadyIfNeeded(
                                token = token,
                                reason = "protocol_evidence_before_probe_${index + 1}",
                                epoch = epoch
                            )
                            return@execute
                        }
                        // Probe attempts are numbered from 1.
                        issueRwProtocolReadinessProbe(token, epoch, index + 1)
                    }
                },
                delayMs
            )
        }
        // The terminal step is scheduled separately from the probes and is not cancelled when the
        // gate completes. It receives this gate's token and epoch.
        mainHandler.postDelayed(
            {
                executor.execute {
                    recordProtocolReadinessTerminalIfNeeded(token, epoch)
                }
            },
            RwProtocolReadinessPolicy.terminalDelayFromGateStartMs()
        )
    }

    /**
     * Sends at most one readiness probe at a time. A call made while a probe is in flight is
     * logged and dropped, not queued.
     */
    private fun issueRwProtocolReadinessProbe(token: Int, epoch: Long, attempt: Int) {
        if (protocolProbeInFlight) {
            emitDebugLog(
                "rw_protocol_ready_probe_skipped_busy",
                mapOf("token" to token, "epoch" to epoch, "attempt" to attempt)
            )
            return
        }
        protocolProbeInFlight = true
        protocolProbeToken += 1
        val probeToken = protocolProbeToken
        val evidence = currentRwReadyEvidence()

        postConnectInfoProbeAttempts = attempt
        // shouldRecordUnresponsiveProtocol is given this flag, so the terminal check can tell
        // whether any probe was ever tried.
        protocolReadinessRetryIssued = true
        protocolReadinessRetryAtMs = System.currentTimeMillis()

        val probeData = mapOf(
            "id" to (currentDeviceId ?: ""),
            "token" to token,
            "epoch" to epoch,
            "attempt" to attempt,
            "maxAttempts" to RwProtocolReadinessPolicy.MAX_PROBE_ATTEMPTS,
            "elapsedMs" to protocolReadinessRetryAtMs - protocolReadinessStartedAtMs,
            "systemGattConnected" to evidence.systemGattConnected,
            "sdkConnected" to evidence.sdkConnected,
            "batterySeen" to evidence.batterySeen,
            "firmwareSeen" to evidence.firmwareSeen,
            "functionMenuSeen" to evidence.functionMenuSeen,
            "businessDataSeen" to evidence.businessDataSeen,
            "appDisconnectDuringObservation" to (
                lastDisconnectAtMs > protocolReadinessStartedAtMs
            ),
        )
        recordSy02NativeBleEvidence("rw_protocol_ready_probe", probeData)
        emitDebugLog("rw_protocol_ready_probe", probeData)

        try {
            when {
                // Only one command per probe, in a fixed order: function menu, then battery, then
                // firmware. The first kind of evidence still missing picks the command. When all
                // three are seen, no command is sent and the slot is freed at once.
                !evidence.functionMenuSeen -> DHBleSdk.getFunctionListV2JL()
                !evidence.batterySeen -> requestBatteryAsync()
                !evidence.firmwareSeen -> requestFirmwareVersionAsync()
                else -> protocolProbeInFlight = false
            }
        } catch (error: Throwable) {
            // A throwing command frees the slot right away, so the next attempt is not skipped as
            // busy. The delayed release below is still posted.
            protocolProbeInFlight = false
            emitDebugLog(
                "rw_protocol_ready_probe_command_exception",
                probeData + mapOf("error" to (error.message ?: error.javaClass.simpleName))
            )
        }
        // Release the probe slot if this probe is still the latest one after the timeout.
        mainHandler.postDelayed({
            // Runs on the executor rather than the main thread. A newer probe bumps
            // protocolProbeToken, so a stale timeout cannot free the slot that probe holds.
            executor.execute {
                if (probeToken == protocolProbeToken) {
                    protocolProbeInFlight = false
                }
            }
        }, 3_500L)
    }

    /**
     * Acts only for the current ready token and connection epoch, and at most once until
     * protocolReadinessFailureRecorded is cleared. It does nothing once the connection is ready.
     */
    private fun recordProtocolReadinessTerminalIfNeeded(token: Int, epoch: Long) {
        if (token != postConnectReadyToken || epoch != connectionEpoch) return
        if (postConnectReady || protocolReadinessFailureRecorded) return
        val evidence = currentRwReadyEvidence()
        // Evidence that arrived late still counts. The connection is completed as ready instead of
        // being marked unresponsive.
        if (RwProtocolReadinessPolicy.hasProtocolEvidence(evidence)) {
            completePostConnectReadyIfNeeded(token, "protocol_evidence_before_terminal", epoch)
            return
        }
        val unresponsive = RwProtocolReadinessPolicy.shouldRecordUnresponsiveProtocol(
            transportConnected,
            evidence.systemGattConnected,
            evidence.sdkConnected,
            protocolReadinessRetryIssued,
            evidence
        )
        if (!unresponsive) {
            emitDebugLog(
                "rw_protocol_ready_observation_ended_without_terminal_evidence",
                mapOf(
                    "token" to token,
                    "epoch" to epoch,
                    "transportConnected" to transportConnected,
                    "systemGattConnected" to evidence.systemGattConnected,
                    "sdkConnected" to evidence.sdkConnected,
                    "probeAttempts" to postConnectInfoProbeAttempts
                )
            )
            return
        }
        // Set before anything else, so a repeat call returns early at the guard above.
        protocolReadinessFailureRecorded = true
        protocolReadinessTerminalAtMs = System.currentTimeMillis()
        // Keeps the vendor session log as it stood when the failure was recorded, for later
        // diagnostics.
        vendorSdkDiagnosticLog = vendorSdkSessionLog.snapshot()
        vendorSdkDiagnosticCapturedAtMs = protocolReadinessTerminalAtMs
        // A failing version lookup must not stop the failure from being recorded.
        val sdkVersion = runCatching { DHBleSdk.getSDKVersion() }.getOrElse { "unknown" }

        val failureData = mapOf(
            "id" to (currentDeviceId ?: ""),
            "token" to token,
            "epoch" to epoch,
            "sdkVersion" to sdkVersion,
            "elapsedMs" to protocolReadinessTerminalAtMs - protocolReadinessStartedAtMs,
            "retryCount" to postConnectInfoProbeAttempts,
            "transportConnected" to transportConnected,
            "systemGattConnected" to evidence.systemGattConnected,
            "sdkConnected" to evidence.sdkConnected,
            "batterySeen" to evidence.batterySeen,
            "firmwareSeen" to evidence.firmwareSeen,
            "functionMenuSeen" to evidence.functionMenuSeen,
            "businessDataSeen" to evidence.businessDataSeen,
            "appDisconnectDuringObservation" to (
                lastDisconnectAtMs > protocolReadinessStartedAtMs
            ),
            "automaticReconnectScheduled" to connectionRecoveryScheduled,
            "vendorSdkLogLineCount" to vendorSdkDiagnosticLog.size,
            "action" to "record_only_keep_transport",
        )
        recordSy02NativeBleEvidence("protocol_unresponsive_after_probes", failureData)
        emitDebugLog("rw_protocol_unresponsive_after_probes", failureData)

        val id = currentDeviceId.orEmpty()
        val state = devices[id]
        // With no device id there is nothing to target, so recovery is skipped.
        if (id.isNotBlank()) {
            val recoveryStarted = scheduleFreshScanRecovery(
                id,
                state?.name ?: currentDevice?.bleName ?: "SY02",
                state?.addressHint ?: id,
                currentDevice,
                "protocol_unresponsive_after_probes",
                disconnectCurrentTransport = true,
            )
            if (recoveryStarted) {
                emitDebugLog(
                    "rw_protocol_unresponsive_recovery_started",
                    mapOf("id" to id)
                )
            }
        }
    }

    /**
     * The default epoch is the gate epoch, so calls without one are checked only against the gate
     * that is currently open.
     */
    private fun completePostConnectReadyIfNeeded(
        token: Int,
        reason: String,
        epoch: Long = postConnectReadyGateEpoch
    ) {
        // Each of these stale or duplicate cases returns with no side effects: an old token, an
        // epoch other than the current connection or gate, a connection already ready, or
        // transport down.
        if (token != postConnectReadyToken || epoch != connectionEpoch || epoch != postConnectReadyGateEpoch || postConnectReady || !transportConnected) return
        val state = connectedState()
        val systemGattConnected = systemGattConnectedForCurrentDevice()
        val sdkConnected = sdkBleConnected()
        val targetMatches = state?.let { matchesActiveRwTarget(it.id, it.addressHint) } == true
        val evidence = RwConnectionReadyEvidence(
            transportConnected = transportConnected,
            systemGattConnected = systemGattConnected,
            sdkConnected = sdkConnected,
            batterySeen = postConnectBatterySeen,
            firmwareSeen = postConnectFirmwareSeen,
            functionMenuSeen = postConnectFunctionMenuSeen,
            businessDataSeen = postConnectBusinessDataSeen
        )
        // When evidence is missing, only a log is written and no state changes. A later call with
        // the same token can still complete.
        if (state == null || !targetMatches || !shouldOpenRwConnectionReadyGate(evidence)) {
            emitDebugLog(
                "rw_ready_gate_evidence_pending",
                mapOf(
                    "token" to token,
                    "epoch" to epoch,
                    "reason" to reason,
                    "stateFound" to (state != null),
                    "targetMatches" to targetMatches,
                    "transportConnected" to transportConnected,
                    "systemGattConnected" to systemGattConnected,
                    "sdkConnected" to sdkConnected,
                    "batterySeen" to postConnectBatterySeen,
                    "firmwareSeen" to postConnectFirmwareSeen,
                    "functionMenuSeen" to postConnectFunctionMenuSeen,
                    "businessDataSeen" to postConnectBusinessDataSeen
                )
            )
            return
        }

        // The connection became ready after it had already been recorded as unresponsive. The
        // delay is clamped at 0 in case the wall clock moved back.
        if (protocolReadinessFailureRecorded) {
            val recoveredAt = System.currentTimeMillis()
            val lateRecoveryData = mapOf(
                "id" to state.id,
                "epoch" to epoch,
                "reason" to reason,
                "terminalAtMs" to protocolReadinessTerminalAtMs,
                "recoveredAtMs" to recoveredAt,
                "recoveryDelayMs" to (recoveredAt - protocolReadinessTerminalAtMs)
                    .coerceAtLeast(0L)
            )
            recordSy02NativeBleEvidence(
                "protocol_late_recovery",
                lateRecoveryData
            )
            emitDebugLog("rw_protocol_late_recovery", lateRecoveryData)
        }

        postConnectReady = true
        readyConnectionEpoch = epoch
        connectInFlight = false
        connectionRecoveryAttempts = 0
        // Bumping the token and clearing the flag marks recovery as no longer pending once the
        // connection is ready.
        connectionRecoveryToken++
        connectionRecoveryScheduled = false
        resetVerifiedDirectBudget("connection_ready")
        clearAutomaticConnectHold("connection_ready")
        state.connected = true
        // A reconnect during an SY02 sync shows as busy "syncing" rather than "connected".
        state.status = if (sy02SyncState.isWaitingForReconnect) "syncing" else "connected"
        state.busy = sy02SyncState.isWaitingForReconnect
        resetPendingAutoConnect()
        persistDeviceState(state.id, state.name, state.addressHint)
        // The scan identity is tried first. If it is null, the identity is rebuilt from stored
        // fields, with state values taking priority over the live device.
        val identity: Sy02ScanIdentity? = resolveSy02ScanIdentity(
            state.id,
            state.addressHint,
            state.bleMac.orEmpty(),
            state.bleDeviceId.orEmpty(),
            state.rawDataFlag.orEmpty(),
            currentDevice
        ) ?: Sy02DeviceIdentity.verifiedIdentity(
            name = state.name,
            bleMac = state.bleMac ?: currentDevice?.bleMac,
            bleDeviceId = state.bleDeviceId ?: currentDevice?.bleDeviceId,
            rawDataFlag = state.rawDataFlag ?: currentDevice?.rawDataFlag,
            source = Sy02IdentitySource.PERSISTED_VERIFIED
        )
        // Only a resolved identity overwrites the stored MAC, device id and flag. Otherwise they
        // stay as they were, and a log is written.
        if (identity != null) {
            state.bleMac = identity.bleMac
            state.bleDeviceId = identity.bleDeviceId
            state.rawDataFlag = identity.rawDataFlag
            persistVerifiedSy02Identity(identity, "protocol_ready_$reason")
        } else {
            emitDebugLog(
                "rw_identity_not_persisted",
                mapOf(
                    "reason" to "protocol_ready_identity_incomplete",
                    "id" to state.id,
                    "bleMac" to (state.bleMac ?: ""),
                    "bleDeviceId" to (state.bleDeviceId ?: "")
                )
            )
        }
        updateUiStatus(state.id, true, state.status, state.busy)
        refreshResidentNotification(state, state.status)
        emitDeviceState(state)
        sendEvent(
            "connection",
            mapOf(
                "id" to state.id,
                "state" to "connected",
                "connected" to true,
                "status" to state.status,
                "busy" to state.busy,
                "name" to state.name,
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to state.addressHint,
                "stage" to "protocol_ready",
                "connectionEpoch" to epoch
            )
        )
        emitDebugLog(
            "rw_ready_gate_done",
            mapOf(
                "token" to token,
                "epoch" to epoch,
                "reason" to reason,
                "batterySeen" to postConnectBatterySeen,
                "firmwareSeen" to postConnectFirmwareSeen,
                "functionMenuSeen" to postConnectFunctionMenuSeen,
                "businessDataSeen" to postConnectBusinessDataSeen
            )
        )
        // Bootstrap runs only while this flag is clear. This method sets it but never clears it,
        // so readiness reached again does not restart syncing.
        if (!postConnectBootstrapStarted) {
            postConnectBootstrapStarted = true
            emitDebugLog(
                "rw_post_connect_ready_auto_sync",
                mapOf(
                    "id" to state.id,
                    "readyReason" to reason,
                    "reason" to "startup_connect_ready"
                )
            )
            if (sy02SyncState.isWaitingForReconnect) {
                // Resumes the interrupted SY02 sync, with a deadline 3 s from now, once the
                // command lane is idle.
                scheduleRecoveredSy02SyncWhenCommandLaneIdle(
                    epoch,
                    state.id,
                    syncSessionId,
                    System.currentTimeMillis() + RW_POST_CONNECT_COMMAND_DRAIN_TIMEOUT_MS
                )
            } else {
                schedulePostConnectAutoSync(epoch, state.id)
            }
            // Gives the device info refresh a deadline 90 s from now.
            schedulePostConnectDeviceInfoRefresh(
                epoch,
                state.id,
                System.currentTimeMillis() + RW_POST_CONNECT_INFO_REFRESH_DEADLINE_MS
            )
        }
    }

    /**
     * Runs 750 ms later on the executor. It is skipped if the connection epoch has changed,
     * readiness was lost, the deadline has passed, or the device is no longer in the map.
     */
    private fun schedulePostConnectDeviceInfoRefresh(
        epoch: Long,
        id: String,
        deadlineMs: Long
    ) {
        mainHandler.postDelayed({
            executor.execute {
                if (epoch != connectionEpoch ||
                    !postConnectReady ||
                    System.currentTimeMillis() > deadlineMs
                ) {
                    return@execute
                }
                val state = devices[id] ?: return@execute
                state.connected = true
                requestBatteryAsync()
                requestFirmwareVersionAsync(0)
                refreshResidentNotification(state, state.status)
            }
        }, RW_POST_CONNECT_INFO_REFRESH_RETRY_MS)
    }

    private fun schedulePostConnectFirmwareRefresh(epoch: Long, id: String, deadlineMs: Long) {
        mainHandler.postDelayed({
            executor.execute {
                // Each delayed run re-checks the connection epoch, so a refresh queued for an
                // earlier connection does nothing once a reconnect has bumped the epoch or cleared
                // readiness.
                if (epoch != connectionEpoch || readyConnectionEpoch != epoch || !postConnectReady || !transportConnected) {
                    return@execute
                }
                val state = connectedState()
                if (state?.id != id) {
                    return@execute
                }
                // Any other command on the link counts as busy, including a live realtime
                // measurement, so the firmware query never competes with sync, battery or another
                // firmware request.
                val commandLaneBusy =
                    sy02SyncState.isActive ||
                        rwHistoryBulkSyncActive ||
                        activeRealtimeMeasurements.isNotEmpty() ||
                        batteryRequestInFlight ||
                        firmwareRequestInFlight
                // Polls every 750 ms while busy. Once the deadline passes and the lane is still
                // busy, the refresh is dropped rather than forced.
                if (commandLaneBusy && System.currentTimeMillis() < deadlineMs) {
                    schedulePostConnectFirmwareRefresh(epoch, id, deadlineMs)
                    return@execute
                }
                // Firmware is not re-requested if it already arrived during this connection.
                if (!commandLaneBusy && !postConnectFirmwareSeen) {
                    requestFirmwareVersionAsync()
                }
            }
        }, RW_POST_CONNECT_INFO_REFRESH_RETRY_MS)
    }

    private fun schedulePostConnectAutoSync(epoch: Long, id: String) {
        // Only one auto-sync is scheduled per connection epoch; repeated ready signals for the
        // same epoch are ignored.
        if (postConnectAutoSyncEpoch == epoch) {
            return
        }
        postConnectAutoSyncEpoch = epoch
        schedulePostConnectAutoSyncWhenCommandLaneIdle(
            epoch = epoch,
            id = id,
            deadlineMs = System.currentTimeMillis() + RW_POST_CONNECT_COMMAND_DRAIN_TIMEOUT_MS,
        )
    }

    private fun schedulePostConnectAutoSyncWhenCommandLaneIdle(
        epoch: Long,
        id: String,
        deadlineMs: Long,
    ) {
        mainHandler.postDelayed({
            executor.execute {
                if (
                    epoch != connectionEpoch ||
                    readyConnectionEpoch != epoch ||
                    !postConnectReady ||
                    !transportConnected ||
                    connectInFlight
                ) {
                    emitDebugLog(
                        "rw_post_connect_auto_sync_cancelled",
                        mapOf(
                            "id" to id,
                            "epoch" to epoch,
                            "currentEpoch" to connectionEpoch,
                            "readyEpoch" to readyConnectionEpoch,
                        ),
                    )
                    return@execute
                }
                val state = connectedState()
                if (state?.id != id) {
                    emitDebugLog(
                        "rw_post_connect_auto_sync_cancelled",
                        mapOf(
                            "id" to id,
                            "epoch" to epoch,
                            "currentEpoch" to connectionEpoch,
                            "readyEpoch" to readyConnectionEpoch,
                        ),
                    )
                    return@execute
                }
                // A sync already running is never restarted here; this is a skip, not a wait.
                if (sy02SyncState.isActive || rwHistoryBulkSyncActive) {
                    emitDebugLog(
                        "rw_post_connect_auto_sync_skip_active",
                        mapOf(
                            "id" to id,
                            "epoch" to epoch,
                            "session" to syncSessionId,
                        ),
                    )
                    return@execute
                }
                val commandLaneBusy = batteryRequestInFlight || firmwareRequestInFlight
                // Either a function menu or business data from the ring counts as proof that the
                // protocol answers.
                val identityReady = postConnectFunctionMenuSeen || postConnectBusinessDataSeen
                // Before the deadline the sync waits for an idle lane and a confirmed identity.
                // After it, the sync starts anyway, even if identity was never confirmed.
                if ((commandLaneBusy || !identityReady) && System.currentTimeMillis() < deadlineMs) {
                    emitDebugLog(
                        "rw_post_connect_auto_sync_wait_command_lane",
                        mapOf(
                            "id" to id,
                            "batteryInFlight" to batteryRequestInFlight,
                            "firmwareInFlight" to firmwareRequestInFlight,
                            "functionMenuSeen" to postConnectFunctionMenuSeen,
                            "businessDataSeen" to postConnectBusinessDataSeen,
                        ),
                    )
                    schedulePostConnectAutoSyncWhenCommandLaneIdle(epoch, id, deadlineMs)
                    return@execute
                }
                // Past the deadline, pending battery and firmware requests are cancelled so the
                // history sync gets the link to itself.
                if (commandLaneBusy) {
                    cancelBatteryRequest("history_sync_priority")
                    cancelFirmwareRequest()
                }
                emitDebugLog(
                    "rw_post_connect_auto_sync_start",
                    mapOf(
                        "id" to id,
                        "epoch" to epoch,
                        "reason" to "connection_ready",
                    ),
                )
                // The controller itself is passed as the sync callback, because no caller is
                // waiting on an automatic sync.
                syncAllData(this, true)
            }
        }, RW_POST_CONNECT_AUTO_SYNC_DELAY_MS)
    }

    private fun scheduleRecoveredSy02SyncWhenCommandLaneIdle(
        epoch: Long,
        id: String,
        session: Int,
        deadlineMs: Long,
    ) {
        mainHandler.postDelayed({
            executor.execute {
                // The session id pins this retry to the sync that asked for it. A newer session, a
                // terminal result already sent, or a bulk sync that has ended all drop it.
                if (session != syncSessionId || syncTerminalSent || !rwHistoryBulkSyncActive) {
                    return@execute
                }
                // Only resumes when the state machine is still parked waiting for the reconnect.
                if (!sy02SyncState.isWaitingForReconnect) {
                    return@execute
                }
                if (epoch != connectionEpoch || readyConnectionEpoch != epoch || !postConnectReady || !transportConnected) {
                    return@execute
                }
                val state = connectedState()
                if (state?.id != id) {
                    return@execute
                }
                val commandLaneBusy = batteryRequestInFlight || firmwareRequestInFlight
                val identityReady = postConnectFunctionMenuSeen || postConnectBusinessDataSeen
                if ((commandLaneBusy || !identityReady) && System.currentTimeMillis() < deadlineMs) {
                    emitDebugLog(
                        "rw_sync_recovery_wait_command_lane",
                        mapOf(
                            "session" to session,
                            "epoch" to epoch,
                            "batteryInFlight" to batteryRequestInFlight,
                            "firmwareInFlight" to firmwareRequestInFlight,
                            "functionMenuSeen" to postConnectFunctionMenuSeen,
                            "businessDataSeen" to postConnectBusinessDataSeen,
                        ),
                    )
                    scheduleRecoveredSy02SyncWhenCommandLaneIdle(epoch, id, session, deadlineMs)
                    return@execute
                }
                if (commandLaneBusy) {
                    cancelBatteryRequest("sync_recovery_priority")
                    cancelFirmwareRequest()
                }
                emitDebugLog(
                    "rw_sync_recovery_command_lane_ready",
                    mapOf(
                        "session" to session,
                        "epoch" to epoch,
                        "functionMenuSeen" to postConnectFunctionMenuSeen,
                        "businessDataSeen" to postConnectBusinessDataSeen,
                    ),
                )
                handleSy02SyncAction(
                    sy02SyncState.reconnectReady(),
                    activeSyncCallback ?: this,
                )
            }
        }, 200L)
    }

    private fun resetPostConnectSessionState() {
        // Bumping the tokens makes any pending confirmation or protocol probe from the old session
        // stale when its token is compared.
        stableFailureConfirmationToken++
        cancelBatteryRequest("connection_session_reset")
        cancelFirmwareRequest()
        postConnectReady = false
        readyConnectionEpoch = 0L
        postConnectReadyGateEpoch = 0L
        postConnectBootstrapStarted = false
        postConnectInfoProbeAttempts = 0
        postConnectBatterySeen = false
        postConnectFirmwareSeen = false
        postConnectFunctionMenuSeen = false
        postConnectBusinessDataSeen = false
        protocolProbeInFlight = false
        protocolProbeToken++
        protocolReadinessStartedAtMs = 0L
        protocolReadinessRetryAtMs = 0L
        protocolReadinessTerminalAtMs = 0L
        protocolReadinessRetryIssued = false
        protocolReadinessFailureRecorded = false
        supportMenu = null
    }

    private fun cancelFirmwareRequest() {
        val callback: FirmwareCallback?
        synchronized(firmwareRequestLock) {
            // The token bump and the callback handoff happen under one lock, so a concurrent
            // firmware start cannot interleave with the cancel.
            firmwareRequestToken++
            firmwareRequestInFlight = false
            callback = activeFirmwareCallback
            activeFirmwareCallback = null
        }
        // Dispose runs outside the lock, and its failures are swallowed so cancelling can never
        // throw.
        callback?.let {
            runCatching { DHBleSdk.dispose(it) }
        }
    }

    private fun isRwOperationalReady(): Boolean {
        val state = connectedState() ?: return false
        // GATT and SDK state must both be exactly true; an unknown (null) value counts as not
        // ready.
        return state.connected &&
            matchesActiveRwTarget(state.id, state.addressHint) &&
            postConnectReady &&
            transportConnected &&
            readyConnectionEpoch == connectionEpoch &&
            !connectInFlight &&
            systemGattConnectedForCurrentDevice() == true &&
            sdkBleConnected() == true
    }

    private fun rwOperationalBlockReason(state: RwDeviceState?): String {
        // The checks run in a fixed order and the first failure is reported, so a connect in
        // flight is named before not_ready. The result is "unknown" when every check passes.
        return when {
            state == null -> "not_connected"
            !matchesActiveRwTarget(state.id, state.addressHint) -> "active_target_mismatch"
            connectInFlight -> "connect_in_flight"
            !postConnectReady -> "not_ready"
            !state.connected -> "not_connected"
            !transportConnected -> "transport_disconnected"
            readyConnectionEpoch != connectionEpoch -> "ready_epoch_stale"
            systemGattConnectedForCurrentDevice() != true -> "gatt_disconnected"
            sdkBleConnected() != true -> "sdk_disconnected"
            else -> "unknown"
        }
    }

    private fun markForegroundResumeStale(
        state: RwDeviceState?,
        reason: String,
        detail: String,
        extra: Map<String, Any?> = emptyMap(),
    ): Map<String, Any?> {
        // Falls back to the last known device id when no state is available.
        val id = state?.id ?: currentDeviceId.orEmpty()
        // Fast reconnect is suppressed and the transport is kept; only the cached state and SDK
        // runtime are reset. The caller must start the reconnect.
        invalidateConnectedState(state, "foreground_resume_$detail", scheduleFastReconnect = false)
        val runtimeReset = resetSdkRuntimeForReconnect(
            reason = "foreground_resume_$detail",
            id = id,
            disconnectTransport = false,
            foregroundRecovery = true,
            userInitiated = false,
            connectionStatus = state?.status ?: "disconnected",
        )
        recordSy02NativeBleEvidence(
            name = "foreground_resume_stale",
            extra = mapOf(
                "reason" to reason,
                "result" to detail,
                "connectionEpoch" to connectionEpoch,
                "systemGattConnected" to systemGattConnectedForCurrentDevice(),
                "sdkConnected" to sdkBleConnected(),
            ),
        )
        emitDebugLog(
            "rw_foreground_resume_stale",
            mapOf(
                "reason" to reason,
                "detail" to detail,
                "id" to id,
                "runtimeReset" to runtimeReset,
            ) + extra,
        )
        // Always reports a rejected, disconnected result that asks for a reconnect.
        return mapOf(
            "accepted" to false,
            "action" to "needs_reconnect",
            "connected" to false,
            "connectReady" to false,
            "connectInFlight" to false,
            "syncTriggered" to false,
            "staleReason" to detail,
            "runtimeReset" to runtimeReset,
        )
    }

    private fun probeForegroundConnectionAlive(
        reason: String,
        now: Long,
        allowRecentCache: Boolean = true,
    ): Pair<Boolean, Map<String, Any?>> {
        // With no battery reading yet the age is Long.MAX_VALUE, so the cache check below cannot
        // pass.
        val batteryAgeMs = if (lastBatteryAtMs > 0L) now - lastBatteryAtMs else Long.MAX_VALUE
        val recentBatteryAvailable =
            (lastBatteryRawPower != null || lastBatteryRawPowerStatus != null) &&
                lastBatteryErrorCode == null
        // A cached reading is trusted for under 2 minutes. For example, last at 100_000 and now
        // 190_000 gives an age of 90_000, which is a hit. A negative age (clock moved back) falls
        // outside the range and forces a live probe.
        if (allowRecentCache && recentBatteryAvailable && batteryAgeMs in 0 until FOREGROUND_RESUME_PROBE_CACHE_MS) {
            return true to mapOf(
                "probe" to "recent_battery",
                "batteryAgeMs" to batteryAgeMs,
            )
        }
        // Recorded only when a live probe is actually sent; cache hits leave it unchanged.
        lastForegroundResumeProbeAtMs = now
        // Any throwable from the battery read is turned into a failed probe, so the caller always
        // gets a result.
        return try {
            val beforeError = lastBatteryErrorCode
            val battery = getBattery()
            val rawPower = battery["batteryRawPower"] as? Int
            val rawPowerStatus = battery["batteryRawPowerStatus"] as? Int
            val error = battery["batteryReadErrorCode"] as? Int
            val source = battery["batteryReadSource"]?.toString().orEmpty()
            val responded = rawPower != null || rawPowerStatus != null
            // The link counts as alive only if the ring answered with a power value or status and
            // no error code came with it.
            val ok = responded && error == null
            emitDebugLog(
                "rw_foreground_resume_probe_result",
                mapOf(
                    "reason" to reason,
                    "ok" to ok,
                    "responded" to responded,
                    "rawBattery" to rawPower,
                    "rawPowerStatus" to rawPowerStatus,
                    "errorCode" to error,
                    "readSource" to source,
                    "beforeError" to beforeError,
                ),
            )
            ok to mapOf(
                "probe" to "battery",
                "probeOk" to ok,
                "probeResponded" to responded,
                "probeErrorCode" to error,
                "probeReadSource" to source,
            )
        } catch (exception: Throwable) {
            emitDebugLog(
                "rw_foreground_resume_probe_exception",
                mapOf(
                    "reason" to reason,
                    "error" to (exception.message ?: exception.javaClass.simpleName),
                ),
            )
            false to mapOf(
                "probe" to "battery",
                "probeOk" to false,
                "probeError" to (exception.message ?: exception.javaClass.simpleName),
            )
        }
    }

    /**
     * Checks the connection in a fixed order: connected, connect in flight, system GATT, SDK link,
     * ready gate for the current epoch, then a live probe. The first failing step decides the
     * returned action.
     */
    fun validateInteractiveMeasurementConnection(reason: String): Map<String, Any?> {
        val connected = connectedState()
        if (connected == null || !connected.connected) {
            emitDebugLog("rw_measurement_connection_not_connected", mapOf("reason" to reason))
            return mapOf(
                "accepted" to false,
                "action" to "needs_reconnect",
                "connected" to false,
                "connectReady" to postConnectReady,
                "connectInFlight" to connectInFlight,
                "syncTriggered" to false,
            )
        }
        // A connect in flight is accepted as-is, with no GATT, SDK or probe checks.
        if (connectInFlight) {
            return mapOf(
                "accepted" to true,
                "action" to "connect_in_flight",
                "connected" to true,
                "connectReady" to postConnectReady,
                "connectInFlight" to true,
                "syncTriggered" to false,
            )
        }
        if (systemGattConnectedForCurrentDevice() != true) {
            return markForegroundResumeStale(connected, reason, "gatt_stale")
        }
        if (sdkBleConnected() != true) {
            return markForegroundResumeStale(connected, reason, "sdk_stale")
        }
        // Ready means three things together: the link is up, the ready gate finished for this very
        // epoch, and postConnectReady is set. If the link is up but the gate is stale, it is
        // restarted and the caller is told it is not connected yet.
        if (!transportConnected || readyConnectionEpoch != connectionEpoch || !postConnectReady) {
            if (transportConnected) {
                beginPostConnectReadyGate(connected.id, connectionEpoch)
            }
            return mapOf(
                "accepted" to true,
                "action" to "restart_ready_gate",
                "connected" to false,
                "connectReady" to false,
                "connectInFlight" to connectInFlight,
                "syncTriggered" to false,
            )
        }
        val probe = probeForegroundConnectionAlive(reason, System.currentTimeMillis(), true)
        if (!probe.first) return markForegroundResumeStale(connected, reason, "probe_failed", probe.second)
        emitDebugLog("rw_measurement_connection_validated", mapOf(
            "reason" to reason,
            "id" to connected.id,
            "sdkConnected" to sdkBleConnected(),
            "systemGattConnected" to systemGattConnectedForCurrentDevice(),
            "probe" to (probe.second["probe"] ?: ""),
        ))
        // The probe details are appended last, so any key they share with this map overrides it.
        return mapOf(
            "accepted" to true,
            "action" to "ready",
            "connected" to true,
            "connectReady" to true,
            "connectInFlight" to false,
            "syncTriggered" to false,
            "probeOk" to true,
        ) + probe.second
    }

    /**
     * Gives remote measurement priority by stopping any history sync, then reports whether sync
     * really stopped.
     */
    fun prepareRemoteMeasurement(reason: String = "remote_measurement"): Map<String, Any?> {
        val now = System.currentTimeMillis()
        // This is measured before the cancellation below. It is checked again afterwards, so the
        // result can tell a sync that was stopped apart from one still running.
        val syncPreempted = rwHistoryBulkSyncActive || (syncSessionId > 0 && !syncTerminalSent) || sy02SyncState.isActive
        // This opens a 180 000 ms priority window. For example, now = 1 000 000 gives
        // priorityUntilMs = 1 180 000.
        remoteMeasurementPriorityUntilMs = now + 180_000L
        remoteMeasurementConnectRetryCount = 0
        pendingSyncRetryCount = 0
        if (syncPreempted) {
            // 远程测量优先：结束正在进行的历史同步
            finishHistorySyncFailedIfActive(syncSessionId, "preempted_remote_measurement")
            rwHistoryBulkSyncActive = false
            syncTerminalSent = true
            // Bumping the token makes it differ from any value read before preemption.
            sy02SyncAttemptToken++
            sy02SyncRecoveryReconnect = false
            val callback = activeSyncCallback
            if (callback != null) {
                // Any Throwable from removal is swallowed, so the rest of the cancellation still
                // runs.
                try {
                    DHBleSdk.removeHealthDataCallBack(callback)
                } catch (ignored: Throwable) {
                }
            }
            activeSyncCallback = null
            sy02SyncState.cancel()
            val state = connectedState()
            if (state != null) {
                // The busy flag and syncing status are cleared so listeners see the device idle
                // after preemption.
                state.status = if (state.connected) "connected" else "disconnected"
                state.busy = false
                emitDeviceState(state)
            }
        }
        // prepared is true only if every sync condition cleared after the cancellation.
        val syncStillActive = rwHistoryBulkSyncActive || (syncSessionId > 0 && !syncTerminalSent) || sy02SyncState.isActive
        emitDebugLog("rw_remote_measurement_prepared", mapOf(
            "reason" to reason,
            "syncPreempted" to syncPreempted,
            "syncStillActive" to syncStillActive,
            "priorityUntilMs" to remoteMeasurementPriorityUntilMs,
            "connected" to (connectedState()?.connected ?: false),
            "connectReady" to postConnectReady,
        ))
        Log.i("RwBleController", "remote_measurement_prepared reason=$reason preempted=$syncPreempted stillActive=$syncStillActive connected=${connectedState()?.connected == true} connectReady=$postConnectReady")
        return mapOf(
            "prepared" to !syncStillActive,
            "syncPreempted" to syncPreempted,
            "syncStillActive" to syncStillActive,
            "priorityUntilMs" to remoteMeasurementPriorityUntilMs,
            "connected" to (connectedState()?.connected == true),
            "connectReady" to postConnectReady,
        )
    }

    /**
     * Ends the priority window. The returned list is a copy of the active realtime measurements
     * taken at this moment.
     */
    fun finishRemoteMeasurement(reason: String = "remote_measurement_finished"): Map<String, Any?> {
        remoteMeasurementPriorityUntilMs = 0L
        remoteMeasurementConnectRetryCount = 0
        val active = activeRealtimeMeasurements.toList()
        emitDebugLog("rw_remote_measurement_priority_released", mapOf("reason" to reason, "activeRealtime" to active))
        return mapOf("released" to true, "activeRealtime" to active)
    }

    /**
     * Always refuses for the F01 vendor and stops any running guardian. If the guardian is already
     * enabled, it is only re-posted, and the failure count is kept.
     */
    fun startDeviceGuardian(): Boolean {
        if (isF01ActiveVendor()) {
            stopDeviceGuardian()
            emitDebugLog("rw_guardian_start_skip", mapOf("reason" to "active_vendor_f01"))
            return false
        }
        if (deviceGuardianEnabled) {
            refreshDeviceGuardian()
            return true
        }
        guardianReconnectFailureCount = 0
        deviceGuardianEnabled = true
        // The runnable is removed before posting, so this call leaves one queued run instead of
        // adding another.
        mainHandler.removeCallbacks(deviceGuardianRunnable)
        mainHandler.post(deviceGuardianRunnable)
        return true
    }

    /**
     * When disabled, this behaves exactly like startDeviceGuardian, including its false result for
     * F01.
     */
    fun refreshDeviceGuardian(): Boolean {
        if (!deviceGuardianEnabled) return startDeviceGuardian()
        mainHandler.removeCallbacks(deviceGuardianRunnable)
        mainHandler.post(deviceGuardianRunnable)
        return true
    }

    fun stopDeviceGuardian(): Boolean {
        deviceGuardianEnabled = false
        guardianReconnectFailureCount = 0
        mainHandler.removeCallbacks(deviceGuardianRunnable)
        // 仍持有后台租约时，守护调度器继续运行。
        if (backgroundSyncLeases.isNotEmpty()) mainHandler.post(deviceGuardianRunnable)
        return true
    }

    /**
     * Decides what to do on resume. A missing or half-open link comes first, then a recent link
     * failure, a running sync, and finally a probe, plus a sync only when one is due.
     */
    fun handleForegroundResume(reason: String = "foreground_resume"): Map<String, Any?> {
        val now = System.currentTimeMillis()
        lastForegroundResumeCheckAtMs = now
        val connected = connectedState()
        val isConnected = connected?.connected == true
        val syncActive = syncSessionId > 0 && !syncTerminalSent
        // Long.MAX_VALUE stands for "never synced". It passes the 600 000 ms check below, so the
        // first resume may sync, and it is reported as -1.
        val sinceLastSyncMs = if (lastSyncFinishedAtMs > 0L) now - lastSyncFinishedAtMs else Long.MAX_VALUE
        val systemGattConnected = connected?.let { systemGattConnectedForCurrentDevice() }
        val sdkConnected = connected?.let { sdkBleConnected() }
        // This is true only when every listed check passes, and it is what both non-triggering
        // paths report as connectReady.
        val staleGattForCurrentEpoch = isConnected &&
            postConnectReady &&
            transportConnected &&
            readyConnectionEpoch == connectionEpoch &&
            !connectInFlight &&
            systemGattConnected == true &&
            sdkConnected == true
        // A pending SDK reset counts as busy even when no connection transaction is active.
        val runtimeBusy = isConnectionTransactionActive() || sdkRuntimeResetInFlight

        val evidence = mapOf(
            "reason" to reason,
            "connected" to isConnected,
            "protocolReady" to postConnectReady,
            "transportConnected" to transportConnected,
            "connectionEpoch" to connectionEpoch,
            "connectInFlight" to connectInFlight,
            "rwScanning" to rwScanning,
            "pendingAutoConnectId" to (pendingAutoConnectId ?: ""),
            "connectionRecoveryScheduled" to connectionRecoveryScheduled,
            "sdkRuntimeResetInFlight" to sdkRuntimeResetInFlight,
            "systemGattConnected" to systemGattConnected,
            "sdkConnected" to sdkConnected,
        )
        recordSy02NativeBleEvidence("foreground_resume_check", evidence)

        emitDebugLog("rw_foreground_resume_check", mapOf(
            "reason" to reason,
            "connected" to isConnected,
            "connectReady" to postConnectReady,
            "transportConnected" to transportConnected,
            "connectionEpoch" to connectionEpoch,
            "readyConnectionEpoch" to readyConnectionEpoch,
            "connectInFlight" to connectInFlight,
            "currentDeviceId" to (currentDeviceId ?: ""),
            "status" to (connected?.status ?: ""),
            "systemGattConnected" to systemGattConnected,
            "sdkConnected" to sdkConnected,
            "syncActive" to syncActive,
            "sinceLastSyncMs" to if (sinceLastSyncMs == Long.MAX_VALUE) -1L else sinceLastSyncMs,
            "syncProgress" to syncProgress,
            "lastSyncProgressAgeMs" to if (lastSyncProgressEventAtMs > 0L) now - lastSyncProgressEventAtMs else -1L,
            "syncAttemptAgeMs" to if (sy02SyncAttemptStartedAtMs > 0L) now - sy02SyncAttemptStartedAtMs else -1L,
            "syncAttemptProgressAgeMs" to if (sy02SyncAttemptProgressAtMs > 0L) now - sy02SyncAttemptProgressAtMs else -1L,
        ))

        // This runs before the plain not-connected case. While a connect or SDK reset is under
        // way, the caller joins it instead of being told to reconnect.
        if (!isConnected && runtimeBusy) {
            recordSy02NativeBleEvidence("foreground_resume_join_transaction", evidence)
            emitDebugLog("rw_foreground_resume_connect_in_flight", evidence)
            return mapOf(
                "accepted" to true,
                "action" to "connect_in_flight",
                "connected" to false,
                "connectReady" to false,
                "connectInFlight" to true,
                "syncTriggered" to false,
            )
        }

        if (!isConnected) {
            recordSy02NativeBleEvidence("foreground_resume_needs_reconnect", evidence)
            emitDebugLog("rw_foreground_resume_not_connected", mapOf("reason" to reason))
            return mapOf(
                "accepted" to false,
                "action" to "needs_reconnect",
                "connected" to false,
                "connectReady" to postConnectReady,
                "connectInFlight" to false,
                "syncTriggered" to false,
                "runtimeReset" to false,
            )
        }

        // The system GATT state is checked before the SDK flag. An SDK that reports connected
        // while GATT does not is logged as stale SDK state.
        if (systemGattConnected != true) {
            if (sdkConnected == true) {
                emitDebugLog("rw_foreground_resume_sdk_state_stale", mapOf("reason" to reason, "id" to (connected?.id ?: "")))
            }
            return markForegroundResumeStale(connected, reason, "gatt_stale")
        }

        if (sdkConnected != true) {
            return markForegroundResumeStale(connected, reason, "sdk_stale")
        }

        // This applies only to this reason. A link failure within 60 000 ms forces the stale path.
        // For example, a failure at 100 000 and a check at 150 000 gives age 50 000, which counts
        // as stale, and the cause is tagged "recent_" plus the last failure reason, or
        // "link_failure" if that is blank.
        if (reason == "history_sync_connection_failed" &&
            lastLinkFailureAtMs > 0L &&
            now - lastLinkFailureAtMs <= HISTORY_SYNC_LINK_FAILURE_RECOVERY_MS
        ) {
            return markForegroundResumeStale(
                connected,
                reason,
                "recent_${lastLinkFailureReason.ifBlank { "link_failure" }}",
                mapOf("linkFailureAgeMs" to (now - lastLinkFailureAtMs)),
            )
        }

        // This returns before any probe, so a running sync is never probed or restarted here.
        if (syncActive) {
            return mapOf(
                "accepted" to true,
                "action" to "sync_in_progress",
                "connected" to true,
                "connectReady" to staleGattForCurrentEpoch,
                "connectInFlight" to false,
                "syncTriggered" to false,
                "syncSessionId" to syncSessionId,
            )
        }

        if (transportConnected && postConnectReady && readyConnectionEpoch == connectionEpoch) {
            val probe = probeForegroundConnectionAlive(reason, now)
            if (!probe.first) {
                return markForegroundResumeStale(connected, reason, "probe_failed", probe.second)
            }
            // 距上次同步足够久且前台恢复同步未过于频繁时才触发同步。
            if (!syncActive && sinceLastSyncMs >= 600_000L && now - lastForegroundResumeSyncAtMs >= FOREGROUND_RESUME_SYNC_MIN_GAP_MS) {
                // The stamp is set before syncAllData, so another resume within 30 000 ms takes
                // the deferred path.
                lastForegroundResumeSyncAtMs = now
                emitDebugLog("rw_foreground_resume_sync_start", mapOf("reason" to reason, "sinceLastSyncMs" to if (sinceLastSyncMs == Long.MAX_VALUE) -1L else sinceLastSyncMs))
                syncAllData(this)
                return mapOf(
                    "accepted" to true,
                    "action" to "ready",
                    "connected" to true,
                    "connectReady" to true,
                    "connectInFlight" to false,
                    "syncTriggered" to true,
                )
            }
            emitDebugLog("rw_foreground_resume_sync_deferred", mapOf(
                "reason" to reason,
                "syncActive" to syncActive,
                "sinceLastSyncMs" to if (sinceLastSyncMs == Long.MAX_VALUE) -1L else sinceLastSyncMs,
                "policy" to "background_or_explicit_only",
            ))
            return mapOf(
                "accepted" to true,
                "action" to "ready",
                "connected" to isConnected,
                "connectReady" to staleGattForCurrentEpoch,
                "connectInFlight" to false,
                "syncTriggered" to false,
                "probeOk" to true,
            )
        }

        // The link is up but the gate has not completed for this epoch, so it is restarted and the
        // result reads protocol_initializing. With no link, the result is needs_reconnect, still
        // with accepted = true.
        if (transportConnected) {
            connected?.let { beginPostConnectReadyGate(it.id, connectionEpoch) }
        }
        return mapOf(
            "accepted" to true,
            "action" to if (transportConnected) "protocol_initializing" else "needs_reconnect",
            "connected" to transportConnected,
            "connectReady" to false,
            "connectInFlight" to connectInFlight,
            "syncTriggered" to false,
        )
    }

    internal fun emitDebugLog(message: String, data: Map<String, Any?> = emptyMap()) {
        when {
            // Firmware messages are logged as critical and sync messages as normal; all other
            // messages only go to the event stream.
            message.startsWith("rw_firmware_") -> {
                sy02SessionLogger.recordCritical(message, data)
            }
            message.startsWith("rw_sync_") -> {
                sy02SessionLogger.record(message, data)
            }
        }
        val payload = mutableMapOf<String, Any?>(
            "vendor" to "rw",
            "source" to "rw",
            "message" to message,
        )
        // Keys in data override vendor, source and message.
        payload.putAll(data)
        sendEvent("debug_log", payload)
    }

    // Logs only whitelisted keys and keys named after SDK/BLE classes as a single "detail" line.
    private fun recordSy02NativeBleEvidence(name: String, extra: Map<String, Any?> = emptyMap()) {
        val allow = setOf(
            "autoConnect",
            "transport",
            "status",
            "newState",
            "errorCode",
            "mtu",
            "return",
            "result",
            "throwable",
            "message",
            "timeoutMs",
            "permission",
            "callbackType",
            "enable",
            "filter",
            "reason",
            "action",
            "epoch",
            "connectionEpoch",
            "protocolReady",
            "sdkConnected",
            "systemGattConnected",
            "rssi",
            "connected",
            "transportConnected",
            "connectInFlight",
            "rwScanning",
            "pendingAutoConnectId",
            "connectionRecoveryScheduled",
            "sdkRuntimeResetInFlight",
            "firstGattConnected",
            "firstSdkConnected",
            "secondGattConnected",
            "secondSdkConnected",
        )
        val nativePrefixes = listOf("Bluetooth", "BleDevice", "RingBleError", "SupportMenuBean", "Scan", "DHBleSdk", "Exception")
        // Null values and keys outside the allow list or prefixes are left out of the log line.
        val keyLine = extra.entries
            .filter { it.value != null }
            .filter { it.key in allow || nativePrefixes.any { prefix -> it.key.startsWith(prefix) } }
            .joinToString(" ") { "${it.key}=${it.value}" }
        // These names are logged as critical; every other name is logged at normal level.
        val critical = name == "RingConnectBleCallback.onRingConnectFailed" ||
            name == "DHBleSdk.disconnect" ||
            name.startsWith("foreground_resume_") ||
            name.startsWith("sdk_runtime_reset_") ||
            name.startsWith("stable_connection_failure_")
        // When no key survives the filter, the entry is recorded with no detail.
        val context = if (keyLine.isBlank()) emptyMap() else mapOf("detail" to keyLine)
        if (critical) {
            sy02SessionLogger.recordCritical(name, context)
        } else {
            sy02SessionLogger.record(name, context)
        }
    }

    private fun sy02NativeBleEvidenceLines(): List<String> {
        return sy02SessionLogger.snapshot()
    }

    private fun postEvent(event: Map<String, Any?>) {
        // Without an attached sink the event is dropped here; replay only comes from
        // rememberReplayEvent.
        val sink = eventSink ?: return
        mainHandler.post { sink(event) }
    }

    private fun shouldReplayEvent(type: String): Boolean {
        return when (type) {
            "connection",
            "device_state",
            "battery_updated",
            "firmware_version_updated",
            "history_sync",
            "history_sync_done",
            "history_sync_progress" -> true
            else -> false
        }
    }

    private fun replayEventMatchesActiveTarget(event: Map<String, Any?>): Boolean {
        val activeKeys = activeRwTargetKeys()
        // With no active target, every replayable event is accepted.
        if (activeKeys.isEmpty()) {
            return true
        }
        val candidateKeys = listOf(
            event["id"]?.toString(),
            event["deviceId"]?.toString(),
            event["addressHint"]?.toString(),
            event["bleMac"]?.toString(),
            event["bleDeviceId"]?.toString(),
            event["rawDataFlag"]?.toString(),
        )
            .map { normalizeBleKey(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        // While a target is active, events that carry no identifying key are rejected.
        if (candidateKeys.isEmpty()) {
            return false
        }
        return candidateKeys.any { it in activeKeys }
    }

    private fun rememberReplayEvent(event: Map<String, Any?>) {
        val type = event["type"]?.toString().orEmpty()
        if (!shouldReplayEvent(type)) {
            return
        }
        if (!replayEventMatchesActiveTarget(event)) {
            emitDebugLog(
                "rw_replay_event_ignored",
                mapOf(
                    "type" to type,
                    "id" to (event["id"]?.toString() ?: ""),
                    "addressHint" to (event["addressHint"]?.toString() ?: ""),
                    "reason" to "active_target_mismatch",
                    "activeKeys" to activeRwTargetKeys().joinToString(","),
                ),
            )
            return
        }
        // This is a shallow copy, so later changes to the caller's map do not alter what is
        // replayed.
        val snapshot = HashMap(event)
        synchronized(eventReplayLock) {
            // Battery, firmware and device_state events share one slot, so only the most recent of
            // the three is kept.
            when (type) {
                "connection" -> latestConnectionEvent = snapshot
                "device_state" -> latestDeviceStateEvent = snapshot
                "battery_updated" -> latestDeviceStateEvent = snapshot
                "firmware_version_updated" -> latestDeviceStateEvent = snapshot
                "history_sync" -> latestHistoryEvent = snapshot
                "history_sync_done" -> latestHistoryDoneEvent = snapshot
                "history_sync_progress" -> latestHistoryEvent = snapshot
            }
            eventReplayBuffer.addLast(snapshot)
            // Only the newest 24 events are kept, and the oldest is dropped first.
            while (eventReplayBuffer.size > MAX_REPLAY_EVENTS) {
                eventReplayBuffer.removeFirst()
            }
        }
    }

    private fun isLinkFailureReason(reason: String): Boolean {
        return reason == "connection_failed" ||
            reason == "not_connected" ||
            reason.startsWith("foreground_resume_")
    }

    private fun replayBufferedEvents(sink: (Map<String, Any?>) -> Unit) {
        val replay = synchronized(eventReplayLock) {
            val out = mutableListOf<Map<String, Any?>>()
            out.addAll(eventReplayBuffer)
            // The latest-per-type events are appended only when they are no longer in the 24-entry
            // buffer. Matching uses map equality, so a still-buffered copy is not sent twice.
            listOfNotNull(
                latestDeviceStateEvent,
                latestConnectionEvent,
                latestHistoryEvent,
                latestHistoryDoneEvent,
            ).forEach { candidate ->
                if (out.none { it == candidate }) {
                    out.add(candidate)
                }
            }
            out
                .map {
                    // These are fresh copies, so the replay markers never reach the stored
                    // snapshots.
                    HashMap<String, Any?>(it).apply {
                        put("replayed", true)
                        put("replayReason", "event_sink_attached")
                    }
                }
                .filter { event ->
                    val type = event["type"]?.toString().orEmpty()
                    // An event counts as connected through either its connected flag or a state of
                    // "connected".
                    val connectedEvent = event["connected"] == true || event["state"]?.toString() == "connected"
                    // A stale "connected" state must not be replayed while the current link is not ready.
                    if (connectedEvent && (type == "connection" || type == "device_state") && (!transportConnected || !postConnectReady)) {
                        emitDebugLog(
                            "rw_replay_connected_ignored_not_current_ready",
                            mapOf(
                                "id" to (event["id"]?.toString() ?: ""),
                                "type" to type,
                                "connectionEpoch" to (event["connectionEpoch"] ?: ""),
                            ),
                        )
                        false
                    } else {
                        true
                    }
                }
        }
        if (replay.isEmpty()) return
        // Replay runs on the main thread. Each event is wrapped in runCatching so one throwing
        // sink call does not stop the rest.
        mainHandler.post {
            replay.forEach { event ->
                runCatching { sink(event) }
            }
        }
    }

    private fun postUiStatus(event: Map<String, Any?>) {
        val sink = uiStatusSink ?: return
        mainHandler.post { sink(event) }
    }

    // Accepts seconds or milliseconds; a non-positive value means "now".
    private fun epochSec(raw: Long): Long {
        if (raw <= 0L) return System.currentTimeMillis() / 1000L
        // Values above 10_000_000_000 are read as milliseconds, since that many seconds lies
        // centuries ahead. For example, 1_700_000_000_000 becomes 1_700_000_000, while
        // 1_700_000_000 is returned unchanged.
        return if (raw > 10_000_000_000L) raw / 1000L else raw
    }

    private fun isoFromEpochSec(raw: Long): String {
        return Instant.ofEpochSecond(epochSec(raw)).toString()
    }

    private fun dayStartSecFromEpochSec(raw: Long): Long {
        // Day boundaries follow the device's current default time zone.
        val zoneId = ZoneId.systemDefault()
        return Instant.ofEpochSecond(epochSec(raw))
            .atZone(zoneId)
            .toLocalDate()
            .atStartOfDay(zoneId)
            .toEpochSecond()
    }

    /**
     * Fallback order: asleepTime, then awakeTime minus totalSleepTime minutes, then bean.time. For
     * example, awake 1_700_003_600 with 60 minutes gives 1_700_000_000.
     */
    private fun resolveRwSleepStartSec(bean: SleepSyncBean): Long {
        val asleep = bean.asleepTime
        if (asleep > 0L) return epochSec(asleep)
        val awake = bean.awakeTime
        var totalMinutes = bean.totalSleepTime.toInt().coerceAtLeast(0)
        return if (awake > 0L && totalMinutes > 0) {
            (epochSec(awake) - (totalMinutes * 60L)).coerceAtLeast(0L)
        } else {
            epochSec(bean.time)
        }
    }

    private fun resolveRwSleepEndSec(bean: SleepSyncBean, startSec: Long, itemMinutes: Int): Long {
        val awake = bean.awakeTime
        if (awake > 0L) return epochSec(awake)
        val totalMinutes = bean.totalSleepTime.toInt().coerceAtLeast(0)
        // A positive per-item duration takes precedence over the bean's total sleep minutes. With
        // neither set, the end equals the start.
        val durationMin = (if (itemMinutes > 0) itemMinutes else totalMinutes).coerceAtLeast(0)
        return startSec + durationMin * 60L
    }

    private fun sleepStageName(stage: Int): String = sy02SleepStageName(stage)

    // Incoming segments replace the overlapping parts of existing segments.
    private fun mergeRwSleepSegments(
        existing: List<RwSleepSeg>,
        incoming: List<RwSleepSeg>,
    ): List<RwSleepSeg> {
        if (incoming.isEmpty()) return existing.filter { it.endSec > it.startSec }
        val oldSummary = existing.filter { it.endSec > it.startSec }
        val next = incoming.filter { it.endSec > it.startSec }
        if (oldSummary.isEmpty()) return next.sortedBy { it.startSec }

        val result = mutableListOf<RwSleepSeg>()
        oldSummary.forEach { oldSegment ->
            var pieces = listOf(oldSegment)
            for (newSegment in next) {
                // Once new segments have fully covered the old segment, the remaining incoming
                // segments are not checked against it.
                if (pieces.isEmpty()) break
                val nextPieces = mutableListOf<RwSleepSeg>()
                for (piece in pieces) {
                    if (newSegment.endSec <= piece.startSec || newSegment.startSec >= piece.endSec) {
                        nextPieces.add(piece)
                    } else {
                        if (newSegment.startSec > piece.startSec) {
                            nextPieces.add(RwSleepSeg(piece.stage, piece.startSec, minOf(newSegment.startSec, piece.endSec)))
                        }
                        if (newSegment.endSec < piece.endSec) {
                            nextPieces.add(RwSleepSeg(piece.stage, maxOf(newSegment.endSec, piece.startSec), piece.endSec))
                        }
                    }
                }
                pieces = nextPieces.filter { it.endSec > it.startSec }
            }
            result.addAll(pieces)
        }
        // Incoming segments are kept whole, even where they overlap one another.
        result.addAll(next)
        return result
            .filter { it.endSec > it.startSec }
            .sortedWith(compareBy<RwSleepSeg> { it.startSec }.thenBy { it.endSec })
    }

    private fun cutoffSecForHours(hours: Int): Long {
        val nowSec = System.currentTimeMillis() / 1000L
        // Values below 1 are treated as one hour.
        return nowSec - (hours.coerceAtLeast(1) * 3600L)
    }

    private fun cutoffDaySecForDays(days: Int): Long {
        val todaySec = dayStartSecFromEpochSec(System.currentTimeMillis() / 1000L)
        // For days = 1 this is today's local midnight; for days = 7 it is midnight six days
        // earlier. Values below 1 count as 1.
        return todaySec - ((days.coerceAtLeast(1) - 1) * 86400L)
    }

    private fun addScalarSample(
        list: MutableList<RwScalarSample>,
        sample: RwScalarSample,
        maxKeep: Int = 4000,
    ) {
        // Samples with a non-positive timestamp or value are ignored.
        if (sample.tsSec <= 0L || sample.value.toDouble() <= 0.0) return
        // Callers that read the list must lock on the same list object.
        synchronized(list) {
            // A sample with an existing timestamp replaces the old one, so each second holds at
            // most one sample.
            val index = list.indexOfFirst { it.tsSec == sample.tsSec }
            if (index >= 0) {
                list[index] = sample
            } else {
                list.add(sample)
            }
            if (list.size > maxKeep) {
                // Sorting happens only when trimming, so the removed entries are the oldest by
                // timestamp rather than by insertion.
                if (list.size > 1) list.sortBy { it.tsSec }
                repeat(list.size - maxKeep) { list.removeAt(0) }
            }
        }
    }

    /**
     * Samples with a non-positive time or pressure are dropped. A sample with the same tsSec
     * replaces the stored one instead of adding a duplicate. Above maxSize the list is sorted and
     * the oldest removed, e.g. 4001 entries with maxSize 4000 drops the single earliest.
     */
    private fun addBloodPressureSample(sample: RwBloodPressureSample, maxSize: Int = 4000) {
        if (sample.tsSec <= 0L || sample.systolic <= 0 || sample.diastolic <= 0) return
        synchronized(rwBloodPressure) {
            val existingIndex = rwBloodPressure.indexOfFirst { it.tsSec == sample.tsSec }
            if (existingIndex >= 0) {
                rwBloodPressure[existingIndex] = sample
            } else {
                rwBloodPressure.add(sample)
            }
            if (rwBloodPressure.size > maxSize) {
                if (rwBloodPressure.size > 1) {
                    // The list is only kept in insertion order until the cap is hit, so it must be
                    // sorted first for removeAt(0) to drop the oldest.
                    rwBloodPressure.sortBy { it.tsSec }
                }
                val removeCount = rwBloodPressure.size - maxSize
                repeat(removeCount) { rwBloodPressure.removeAt(0) }
            }
        }
    }

    private fun scalarSeries(
        storage: MutableList<RwScalarSample>,
        hoursBack: Int,
        valueKey: String,
    ): List<Map<String, Any>> {
        // Non-positive values are treated as missing and skipped. Output is ascending by time, and
        // each entry carries "ts" and the caller's valueKey.
        val cutoff = cutoffSecForHours(hoursBack)
        synchronized(storage) {
            return storage
                .filter { it.tsSec >= cutoff && it.value.toDouble() > 0.0 }
                .sortedBy { it.tsSec }
                .map {
                    mapOf(
                        "ts" to it.tsSec,
                        valueKey to it.value,
                    )
                }
        }
    }

    /**
     * Returns the newest positive value in [dayStartSec, nextDayStartSec). It returns null if the
     * day has none.
     */
    private fun latestScalarForLocalDay(
        storage: MutableList<RwScalarSample>,
        dayStartSec: Long,
        nextDayStartSec: Long,
    ): Number? {
        synchronized(storage) {
            return storage
                .filter {
                    it.tsSec >= dayStartSec &&
                        it.tsSec < nextDayStartSec &&
                        it.value.toDouble() > 0.0
                }
                .maxByOrNull { it.tsSec }
                ?.value
        }
    }

    /**
     * Fields are reset under the lock, but dispose runs outside it so the SDK call never holds
     * batteryRequestLock. The log fires only when a callback was active.
     */
    private fun cancelBatteryRequest(reason: String) {
        val callback: PowerCallback?
        synchronized(batteryRequestLock) {
            // After this increment the token differs from any value read before the cancel.
            batteryRequestToken++
            batteryRequestInFlight = false
            batteryRetryAttempt = 0
            callback = activeBatteryCallback
            activeBatteryCallback = null
        }
        if (callback != null) {
            try {
                DHBleSdk.dispose(callback)
            } catch (_: Throwable) {
                // dispose 실패는 무시한다.
            }
            emitDebugLog("rw_battery_request_cancelled", mapOf("reason" to reason))
        }
    }

    /**
     * The end bound is exclusive, so a sample exactly at nextDayStartSec belongs to the next day.
     */
    private fun latestBloodPressureForLocalDay(
        dayStartSec: Long,
        nextDayStartSec: Long,
    ): RwBloodPressureSample? {
        synchronized(rwBloodPressure) {
            return rwBloodPressure
                .filter {
                    it.tsSec >= dayStartSec &&
                        it.tsSec < nextDayStartSec &&
                        it.systolic > 0 &&
                        it.diastolic > 0
                }
                .maxByOrNull { it.tsSec }
        }
    }

    /**
     * This does nothing for an unknown id. The stored state is updated before the UI map is
     * posted, so both agree.
     */
    private fun updateUiStatus(
        id: String,
        connected: Boolean,
        status: String,
        busy: Boolean = false,
    ) {
        val state = devices[id] ?: return
        state.connected = connected
        state.status = status
        state.busy = busy

        // bleMac 이 없으면 addressHint 로 대체한다.
        postUiStatus(
            mapOf(
                "id" to id,
                "connected" to connected,
                "status" to status,
                "busy" to busy,
                "batteryPercent" to state.batteryPercent,
                "batteryCharging" to state.batteryCharging,
                "firmwareVersion" to state.firmwareVersion,
                "displayName" to state.name,
                "addressHint" to state.addressHint,
                "vendor" to "rw",
                "bleMac" to (state.bleMac ?: state.addressHint),
                "bleDeviceId" to state.bleDeviceId,
                "rawDataFlag" to state.rawDataFlag
            ),
        )
    }

    /**
     * UI를 "연결 중"(재연결 대기 중이면 "동기화 중")으로 고정한다.
     */
    private fun updateConnectingUiStatus(id: String) {
        // While the sync state machine waits for a reconnect, this shows "syncing" so the UI does
        // not look like a fresh connect.
        updateUiStatus(
            id = id,
            connected = false,
            status = if (sy02SyncState.isWaitingForReconnect) "syncing" else "connecting",
            busy = true,
        )
    }

    /**
     * This also emits the full device state, so listeners of device events see the connecting
     * state too.
     */
    private fun applyRwWaitingForProtocolUi(state: RwDeviceState) {
        // 프로토콜 응답 전에는 connected=false 로만 표시한다.
        updateUiStatus(
            id = state.id,
            connected = false,
            status = "connecting",
            busy = true,
        )
        emitDeviceState(state)
    }

    /**
     * 프로토콜 응답 전까지 '연결 중' UI를 유지하고, 현재 연결 epoch 에 대해
     * postConnectReadyGate 가 아직 없으면 가동한다.
     */
    private fun joinRwProtocolObservation(id: String, reason: String) {
        // Once post-connect is ready, the UI is not pushed back to "connecting".
        if (postConnectReady) {
            emitDebugLog(
                "rw_connect_join_protocol_observation_skip",
                mapOf(
                    "id" to id,
                    "reason" to "already_ready",
                    "requestedBy" to reason,
                    "epoch" to connectionEpoch,
                ),
            )
            return
        }
        emitDebugLog(
            "rw_connect_join_protocol_observation",
            mapOf(
                "id" to id,
                "reason" to reason,
                "token" to postConnectReadyToken,
                "epoch" to connectionEpoch,
                "gateEpoch" to postConnectReadyGateEpoch,
                "connectInFlight" to connectInFlight,
                "transportConnected" to transportConnected,
                "probeAttempts" to postConnectInfoProbeAttempts,
            ),
        )
        devices[id]?.let { applyRwWaitingForProtocolUi(it) } ?: updateConnectingUiStatus(id)
        // The gate starts at most once per connection epoch. Repeated joins in the same epoch only
        // refresh the UI.
        if (postConnectReadyGateEpoch != connectionEpoch) {
            beginPostConnectReadyGate(id, connectionEpoch)
        }
    }

    /**
     * The current target is returned if it still matches the active target, even if its connected
     * flag is false. Otherwise this falls back to any connected device that matches.
     */
    fun connectedState(): RwDeviceState? {
        currentDeviceId
            ?.takeIf { it.isNotBlank() }
            ?.let { targetId ->
                devices[targetId]
                    ?.takeIf { matchesActiveRwTarget(it.id, it.addressHint) }
                    ?.let { return it }
            }
        return devices.values.firstOrNull { it.connected && matchesActiveRwTarget(it.id, it.addressHint) }
    }

    private fun stateForConnectedDevice(device: BleDevice?): Pair<String, RwDeviceState>? {
        val callbackBleMac = device?.bleMac?.takeIf { it.isNotBlank() }
        val targetId = currentDeviceId?.takeIf { it.isNotBlank() }
        val callbackMatchesActiveTarget =
            callbackDeviceMatchesActiveTarget(device) && matchesActiveRwTarget(
                id = targetId ?: callbackBleMac,
                addressHint = callbackBleMac,
                device = device,
            )
        // A callback for a device other than the active target is not adopted; the link is torn
        // down instead.
        if (!callbackMatchesActiveTarget) {
            emitDebugLog(
                "rw_connected_callback_rejected",
                mapOf(
                    "reason" to "active_target_mismatch",
                    "targetId" to (targetId ?: ""),
                    "callbackMac" to (callbackBleMac ?: ""),
                    "callbackDeviceId" to (device?.bleDeviceId ?: ""),
                    "callbackRawDataFlag" to (device?.rawDataFlag ?: ""),
                    "activeKeys" to activeRwTargetKeys().joinToString(","),
                ),
            )
            disconnectWithReason("connected_callback_target_mismatch", targetId ?: callbackBleMac ?: "")
            return null
        }
        // The current target id wins over the callback MAC. This is null only when both are
        // missing.
        val id = targetId ?: callbackBleMac ?: return null
        val existing = devices[id]
        val cached = existing ?: targetId?.let { devices[it] }
        val callbackName =
            normalizedRwDisplayName(
                device?.bleName,
                normalizedRwDisplayName(
                    cached?.name,
                    normalizedRwDisplayName(currentDevice?.bleName),
                ),
            )
        val state = existing
            ?: cached?.copy(id = id, name = callbackName, addressHint = id)
            ?: RwDeviceState(
                id = id,
                name = callbackName,
                addressHint = id,
            )
        state.name = callbackName
        // Prefers the MAC from the callback, then the cached hint, then the id itself.
        state.addressHint = callbackBleMac ?: cached?.addressHint ?: id
        val ids = resolveSy02ScanIdentity(
            id = id,
            addressHint = state.addressHint,
            explicitMac = device?.bleMac.orEmpty(),
            explicitDeviceId = device?.bleDeviceId.orEmpty(),
            explicitRawDataFlag = device?.rawDataFlag.orEmpty(),
            cachedDevice = device,
        )
        state.bleMac = device?.bleMac ?: state.bleMac
        // A non-blank resolved identity wins, then the raw callback value, then the previously
        // stored value.
        state.bleDeviceId = ids?.bleDeviceId?.takeIf { it.isNotBlank() } ?: device?.bleDeviceId ?: state.bleDeviceId
        state.rawDataFlag = ids?.rawDataFlag?.takeIf { it.isNotBlank() } ?: device?.rawDataFlag ?: state.rawDataFlag
        devices[id] = state
        return id to state
    }

    private fun emitDeviceState(state: RwDeviceState, type: String = "device_state") {
        // Inside the suppression window a connected device is forced to "connected" and not busy,
        // overriding any syncing status. This changes the stored state itself, not just the
        // emitted copy.
        if (state.connected && System.currentTimeMillis() < syncUiSuppressUntilMs) {
            state.busy = false
            state.status = "connected"
        }
        sendEvent(
            type,
            mapOf(
                "id" to state.id,
                "vendor" to "rw",
                "source" to "rw",
                "name" to state.name,
                "addressHint" to state.addressHint,
                "connected" to state.connected,
                "status" to state.status,
                "busy" to state.busy,
                "batteryPercent" to state.batteryPercent,
                "batteryCharging" to state.batteryCharging,
                "firmwareVersion" to state.firmwareVersion,
            ),
        )
        postUiStatus(
            mapOf(
                "id" to state.id,
                "connected" to state.connected,
                "status" to state.status,
                "busy" to state.busy,
                "batteryPercent" to state.batteryPercent,
                "batteryCharging" to state.batteryCharging,
                "firmwareVersion" to state.firmwareVersion,
                "displayName" to state.name,
                "addressHint" to state.addressHint,
                "vendor" to "rw",
            ),
        )
    }

  fun scan(timeoutMs: Long): ScanResult {
    return try {
      emitDebugLog(
        "rw_scan_prerequisites",
        mapOf("environment" to BleScanEnvironment.diagnostic(context)),
      )
      val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
      // The checks run in this order and only the first failure is reported. No session is created
      // for these failures.
      if (adapter?.isEnabled != true) {
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "reason" to "bluetooth_off"))
        return ScanResult(false, "bluetooth_off")
      }
      if (!hasScanPermissions()) {
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "reason" to "permission_denied"))
        return ScanResult(false, "permission_denied")
      }
      if (!isLocationEnabled()) {
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "reason" to "location_off"))
        return ScanResult(false, "location_off")
      }

      val sessionId = System.currentTimeMillis()
      rwScanSessionId = sessionId
      rwScanning = true
      rwScanCallbackCount = 0
      rwSystemScanCallbackCount = 0
      // The timeout is raised to at least 1000 ms, so a 300 ms request gives a deadline of
      // sessionId + 1000.
      rwScanDeadlineMs = sessionId + timeoutMs.coerceAtLeast(1_000L)

      // A failed bootstrap rolls back the scanning flags so the session does not look active.
      if (!bootstrapScanService(reason = "scan_start", sessionId = sessionId)) {
        rwScanning = false
        rwScanDeadlineMs = 0L
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "sessionId" to sessionId, "reason" to "bootstrap_failed"))
        return ScanResult(false, "bootstrap_failed")
      }

      // Stops any native scan still running before a new one starts. A failure is ignored because
      // nothing may be active.
      try {
        emitDebugLog("rw_scan_native_pre_stop", mapOf("sessionId" to sessionId))
        recordSy02NativeBleEvidence(
          "ScanBleService.stopScan",
          mapOf("sessionId" to sessionId, "reason" to "before_startScan"),
        )
        ScanBleService.getService().stopScan()
      } catch (_: Throwable) {
      }

      try {
        // Gives the native stop 100 ms before startScan. An interrupt only cuts the pause short
        // and the interrupt flag is restored.
        Thread.sleep(100)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
      // The caches are cleared only after the checks and bootstrap pass, so a scan that fails
      // early leaves earlier results in place.
      scannedBleDevices.clear()
      scannedSy02Identities.clear()
      systemScanEvidenceAtMs.clear()
      emitDebugLog("rw_scan_native_start_request", mapOf(
        "sessionId" to sessionId,
        "timeoutMs" to timeoutMs,
        "deadlineMs" to rwScanDeadlineMs,
        "connectedId" to (currentDeviceId ?: ""),
        "connected" to (currentDevice != null),
      ))
      sendEvent("scan_state", mapOf("state" to "started", "vendor" to "rw", "sessionId" to sessionId))
      recordSy02NativeBleEvidence(
        "ScanBleService.startScan",
        mapOf("enable" to true, "filter" to "null", "sessionId" to sessionId),
      )
      ScanBleService.getService().startScan(true, null)
      scheduleSystemFallbackScan(sessionId)
      emitDebugLog("rw_scan_native_start_ok", mapOf("sessionId" to sessionId))

      val stopSessionId = sessionId
      val stopTask = Runnable {
        // A later scan() or stopScan() replaces rwScanSessionId, so a timeout left over from an
        // earlier session does nothing and cannot end the current scan.
        if (rwScanSessionId == stopSessionId && rwScanning) {
          try {
            emitDebugLog("rw_scan_native_timeout_stop", mapOf(
              "sessionId" to stopSessionId,
              "callbacks" to rwScanCallbackCount,
              "systemCallbacks" to rwSystemScanCallbackCount,
              "cachedKeys" to scannedBleDevices.size,
            ))
            recordSy02NativeBleEvidence(
              "ScanBleService.stopScan",
              mapOf(
                "sessionId" to stopSessionId,
                "reason" to "timeout",
                "ScanDeviceCallback.count" to rwScanCallbackCount,
              ),
            )
            ScanBleService.getService().stopScan()
            stopSystemFallbackScan(stopSessionId)
          } catch (_: Throwable) {
          }
          rwScanning = false
          rwScanDeadlineMs = 0L
          sendEvent(
            "scan_state",
            mapOf(
              "state" to "stopped",
              "vendor" to "rw",
              "sessionId" to stopSessionId,
              "callbacks" to rwScanCallbackCount,
              "systemCallbacks" to rwSystemScanCallbackCount,
            ),
          )
        }
      }
      // This uses the same 1000 ms floor as rwScanDeadlineMs, so the timer fires at the recorded
      // deadline.
      mainHandler.postDelayed(stopTask, timeoutMs.coerceAtLeast(1_000L))
      ScanResult(true, "")
    } catch (error: Exception) {
      rwScanning = false
      Log.e("RwBleController", "Scan failed", error)
      ScanResult(false, error.message ?: "\u93b5\ue0a3\u5f3f\u6fb6\u8fab\u89e6")
    }
  }

  fun stopScan() {
    val sessionId = System.currentTimeMillis()
    // A fresh session id here makes any pending timeout task from scan() skip its stop and its
    // "stopped" event.
    rwScanSessionId = sessionId
    rwScanning = false
    rwScanDeadlineMs = 0L
    rwScanCallbackCount = 0
    rwSystemScanCallbackCount = 0
    try {
      emitDebugLog("rw_scan_native_stop_request", mapOf("sessionId" to sessionId))
      recordSy02NativeBleEvidence(
        "ScanBleService.stopScan",
        mapOf("sessionId" to sessionId, "reason" to "stopScan"),
      )
      ScanBleService.getService().stopScan()
    } catch (_: Throwable) {
    }
    stopSystemFallbackScan(sessionId)
    sendEvent("scan_state", mapOf("state" to "stopped", "vendor" to "rw", "sessionId" to sessionId))
  }

  private fun hasScanPermissions(): Boolean {
    return BleScanEnvironment.permissionsGranted(context)
  }

  private fun isLocationEnabled(): Boolean {
    return BleScanEnvironment.locationEnabled(context)
  }

  private fun hasBluetoothConnectPermission(): Boolean {
    // BLUETOOTH_CONNECT only exists from Android 12 (S), so older versions count it as granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
  }

  private fun normalizedMacOrNull(value: String?): String? {
    val mac = value?.trim().orEmpty()
    // Only six colon-separated hex pairs pass. For example, " aa:bb:cc:dd:ee:ff " becomes
    // "AA:BB:CC:DD:EE:FF", while null, empty or dash-separated values give null.
    if (!mac.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$"))) return null
    // Locale.ROOT keeps the uppercasing independent of the device locale.
    return mac.uppercase(Locale.ROOT)
  }

  // 系统级 BLE 状态探针：用 BluetoothManager.getConnectionState 直接查系统层 GATT 连接状态，状态变化时记录日志

  private fun systemGattConnectedForCurrentDevice(): Boolean? {
    // Tries the current device's MAC first, then the connected state's bleMac, then its
    // addressHint. If none is valid, the result is unknown (null).
    val mac = normalizedMacOrNull(currentDevice?.bleMac)
      ?: normalizedMacOrNull(connectedState()?.bleMac)
      ?: normalizedMacOrNull(connectedState()?.addressHint)
      ?: return null
    // Without the permission the system lookup is skipped and the state is reported as unknown
    // rather than disconnected.
    if (!hasBluetoothConnectPermission()) return null
    val connected: Boolean? = try {
      val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        ?: return null
      val adapter = manager.adapter ?: return null
      manager.getConnectionState(
        adapter.getRemoteDevice(mac),
        BluetoothProfile.GATT,
      ) == BluetoothProfile.STATE_CONNECTED
    } catch (error: Throwable) {
      emitDebugLog("rw_system_gatt_probe_failed", mapOf("mac" to mac, "error" to (error.message ?: error.javaClass.simpleName)))
      null
    }
    // Logs only on transitions, including to or from null. A failed probe after a known state is
    // therefore logged as a change.
    if (connected != lastGattState) {
      lastGattState = connected
      lastGattStateAtMs = System.currentTimeMillis()
      emitDebugLog(
        "rw_system_gatt_state_changed",
        mapOf("mac" to mac, "connected" to connected, "connectionEpoch" to connectionEpoch),
      )
    }
    return connected
  }

    private fun startSy02NativeGattProbe(
        mac: String?,
        reason: String,
        durationMs: Long
    ) {
        val normalizedMac = normalizedMacOrNull(mac)
        if (normalizedMac == null) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to mac.orEmpty(),
                    "result" to "invalid_address",
                    "reason" to reason
                )
            )
            return
        }

        // The permission is checked before any adapter call. A missing grant is recorded as a
        // SecurityException result even though no call was attempted.
        if (!hasBluetoothConnectPermission()) {
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "SecurityException",
                    "permission" to "BLUETOOTH_CONNECT"
                )
            )
            return
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter: BluetoothAdapter? = manager?.adapter
        // A missing adapter and a disabled adapter are both recorded as STATE_OFF.
        if (adapter == null || !adapter.isEnabled) {
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "BluetoothAdapter.STATE_OFF"
                )
            )
            return
        }

        // The token is bumped before the old probe is torn down, so any timeout still pending for
        // an earlier probe sees a mismatch and leaves the new probe alone.
        val token = ++sy02GattProbeToken
        try {
            // At most one probe is held. The previous one is disconnected and closed first, each
            // call guarded separately so a failed disconnect still lets close run.
            sy02GattProbe?.let { previous ->
                try {
                    previous.disconnect()
                } catch (_: Throwable) {
                }
                try {
                    previous.close()
                } catch (_: Throwable) {
                }
            }
            sy02GattProbe = null

            val device = adapter.getRemoteDevice(normalizedMac)
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to device.address,
                    "BluetoothDevice.getName" to try {
                        // Name and connection-state reads are guarded so one failing lookup still
                        // records the rest. The fallback is an empty string, so the state entry is
                        // either an Int or "".
                        device.name.orEmpty()
                    } catch (_: Throwable) {
                        ""
                    },
                    "BluetoothManager.getConnectionState(GATT)" to try {
                        manager?.getConnectionState(
                            device,
                            BluetoothProfile.GATT
                        )
                    } catch (_: Throwable) {
                        ""
                    }
                )
            )

            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onConnectionStateChange",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "status" to status,
                            "newState" to newState,
                            "BluetoothProfile.STATE_CONNECTED" to BluetoothProfile.STATE_CONNECTED,
                            "BluetoothProfile.STATE_DISCONNECTED" to BluetoothProfile.STATE_DISCONNECTED
                        )
                    )
                    // A CONNECTED report with a non-success status does not start discovery. The
                    // probe then waits for a disconnect or the timeout.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        try {
                            val discovered = gatt?.discoverServices()
                            recordSy02NativeBleEvidence(
                                "BluetoothGatt.discoverServices",
                                mapOf("return" to discovered)
                            )
                        } catch (t: Throwable) {
                            recordSy02NativeBleEvidence(
                                "BluetoothGatt.discoverServices",
                                mapOf(
                                    "throwable" to t.javaClass.simpleName,
                                    "message" to (t.message ?: "")
                                )
                            )
                        }
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        try {
                            gatt?.close()
                        } catch (_: Throwable) {
                        }
                        // Clear the field only if it still holds this callback's handle, so a late
                        // disconnect from a replaced probe cannot drop the newer one.
                        if (sy02GattProbe == gatt) {
                            sy02GattProbe = null
                        }
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.close",
                            mapOf(
                                "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                                "reason" to "STATE_DISCONNECTED"
                            )
                        )
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    val services = try {
                        // If reading the services fails, an empty list is used, so the record
                        // shows size 0 and an empty uuid list.
                        gatt?.services.orEmpty()
                    } catch (_: Throwable) {
                        emptyList<BluetoothGattService>()
                    }
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onServicesDiscovered",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "status" to status,
                            "BluetoothGattService.size" to services.size,
                            "BluetoothGattService.uuid" to services.joinToString(",") { service ->
                                service.uuid.toString()
                            }
                        )
                    )
                    // The probe disconnects right after discovery, whatever the status. The
                    // STATE_DISCONNECTED callback then closes it, so a completed probe ends
                    // without waiting for the timeout.
                    try {
                        gatt?.disconnect()
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.disconnect",
                            mapOf(
                                "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                                "reason" to "probe_finished"
                            )
                        )
                    } catch (_: Throwable) {
                    }
                }

                override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onMtuChanged",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "mtu" to mtu,
                            "status" to status
                        )
                    )
                }

                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?
                ) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onCharacteristicChanged",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "BluetoothGattCharacteristic.getUuid" to (characteristic?.uuid?.toString() ?: ""),
                            "BluetoothGattCharacteristic.getValue.length" to (characteristic?.value?.size ?: 0)
                        )
                    )
                }

                override fun onDescriptorWrite(
                    gatt: BluetoothGatt?,
                    descriptor: BluetoothGattDescriptor?,
                    status: Int
                ) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onDescriptorWrite",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "BluetoothGattDescriptor.getUuid" to (descriptor?.uuid?.toString() ?: ""),
                            "status" to status
                        )
                    )
                }
            }
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "autoConnect" to false,
                    "transport" to "BluetoothDevice.TRANSPORT_LE",
                    "reason" to reason
                )
            )
            // Direct connection (autoConnect false) over LE. The handle may be null, which the
            // timeout and the disconnect check both tolerate.
            sy02GattProbe = device.connectGatt(
                context,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE
            )
            // After durationMs, force-disconnect and close whatever probe is still held. If the
            // probe already finished and cleared the field, or connectGatt returned null, nothing
            // happens.
            mainHandler.postDelayed({
                // Only the most recent probe may be torn down by its own timeout.
                if (sy02GattProbeToken == token) {
                    sy02GattProbe?.let { gatt ->
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.disconnect",
                            mapOf(
                                "BluetoothDevice.getAddress" to normalizedMac,
                                "reason" to "connectGatt_probe_timeout",
                                "timeoutMs" to durationMs
                            )
                        )
                        try {
                            gatt.disconnect()
                        } catch (_: Throwable) {
                        }
                        try {
                            gatt.close()
                        } catch (_: Throwable) {
                        }
                        // The handle may already have been cleared or replaced by the disconnect
                        // callback, so only clear it if it is still the one just closed.
                        if (sy02GattProbe == gatt) {
                            sy02GattProbe = null
                        }
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.close",
                            mapOf(
                                "BluetoothDevice.getAddress" to normalizedMac,
                                "reason" to "connectGatt_probe_timeout"
                            )
                        )
                    }
                }
            }, durationMs)
        } catch (t: Throwable) {
            // Catches failures from getRemoteDevice, connectGatt or scheduling, e.g. an address
            // rejected by the adapter or a SecurityException, and records them instead of
            // propagating.
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "throwable" to t.javaClass.simpleName,
                    "message" to (t.message ?: ""),
                    "reason" to reason
                )
            )
        }
    }

    /**
     * Records device name and GATT connection state only. It never calls connectGatt, so it cannot
     * change link state.
     */
    private fun recordSy02NativeGattPassiveSnapshot(
        mac: String?,
        reason: String
    ) {
        val normalizedMac = normalizedMacOrNull(mac)
        if (normalizedMac == null) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to mac.orEmpty(),
                    "result" to "invalid_address",
                    "reason" to reason
                )
            )
            return
        }

        if (!hasBluetoothConnectPermission()) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "SecurityException",
                    "permission" to "BLUETOOTH_CONNECT",
                    "reason" to reason
                )
            )
            return
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter: BluetoothAdapter? = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "BluetoothAdapter.STATE_OFF",
                    "reason" to reason
                )
            )
            return
        }
        try {
            val device = adapter.getRemoteDevice(normalizedMac)
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to device.address,
                    "BluetoothDevice.getName" to try {
                        device.name.orEmpty()
                    } catch (_: Throwable) {
                        ""
                    },
                    "BluetoothManager.getConnectionState(GATT)" to try {
                        manager?.getConnectionState(
                            device,
                            BluetoothProfile.GATT
                        )
                    } catch (_: Throwable) {
                        ""
                    },
                    "reason" to reason,
                    "probe" to "passive_no_connectGatt"
                )
            )
        } catch (t: Throwable) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "throwable" to t.javaClass.simpleName,
                    "message" to (t.message ?: ""),
                    "reason" to reason
                )
            )
        }
    }

    /**
     * Returns null rather than false when the SDK query throws, so logs can tell "unknown" apart
     * from "not connected".
     */
    private fun sdkBleConnected(): Boolean? {
        return try {
            DHBleSdk.isBleConnected()
        } catch (throwable: Throwable) {
            emitDebugLog(
                "rw_sdk_connected_probe_failed",
                mapOf("error" to (throwable.message ?: throwable.javaClass.simpleName))
            )
            null
        }
    }

    /**
     * Starts a new epoch and drops all ready state. Bumping both tokens makes work keyed to an
     * earlier token see a mismatch. Returns the new epoch, e.g. 4 becomes 5.
     */
    private fun invalidateConnectionEpoch(reason: String): Long {
        val oldEpoch = connectionEpoch
        connectionEpoch += 1L
        transportConnected = false
        postConnectReady = false
        // Reset to 0. Once an invalidation has run, connectionEpoch is at least 1, so 0 never
        // equals the current epoch.
        readyConnectionEpoch = 0L
        postConnectReadyGateEpoch = 0L
        postConnectReadyToken += 1
        connectionWatchdogToken += 1
        emitDebugLog(
            "rw_connection_epoch_invalidated",
            mapOf(
                "reason" to reason,
                "previousEpoch" to oldEpoch,
                "connectionEpoch" to connectionEpoch
            )
        )
        return connectionEpoch
    }

    private fun disconnectWithReason(
        reason: String,
        id: String = currentDeviceId.orEmpty(),
        invalidateSession: Boolean = true
    ) {
        // State is captured before invalidation, because invalidateConnectionEpoch clears
        // transportConnected, postConnectReady and readyConnectionEpoch. The payload reports the
        // state at the moment of the request.
        val systemGattConnected = systemGattConnectedForCurrentDevice()
        val sdkConnected = sdkBleConnected()
        val previousEpoch = connectionEpoch
        val previousTransportConnected = transportConnected
        val previousPostConnectReady = postConnectReady
        val previousReadyConnectionEpoch = readyConnectionEpoch
        val connectAttemptAtDisconnect = connectInFlight
        // Falls back from the current device's MAC to the connected-state hint, then to an empty
        // string.
        val connectedAddress = currentDevice?.bleMac ?: connectedState()?.addressHint.orEmpty()
        // With invalidateSession false the epoch, ready flags and tokens are kept. The reason and
        // time are still recorded and the SDK disconnect is still issued.
        if (invalidateSession) {
            invalidateConnectionEpoch(reason)
        }
        lastDisconnectReason = reason
        lastDisconnectAtMs = System.currentTimeMillis()
        val payload = mapOf(
            "reason" to reason,
            "processId" to Process.myPid(),
            "previousConnectionEpoch" to previousEpoch,
            "connectionEpoch" to connectionEpoch,
            "previousReadyConnectionEpoch" to previousReadyConnectionEpoch,
            "id" to id,
            "mac" to connectedAddress,
            "syncSessionId" to syncSessionId,
            "systemGattConnected" to systemGattConnected,
            "sdkConnected" to sdkConnected,
            "transportConnected" to previousTransportConnected,
            "connectReady" to previousPostConnectReady,
            "connectInFlight" to connectAttemptAtDisconnect,
            "syncRecoveryReconnect" to sy02SyncRecoveryReconnect
        )
        // Evidence is recorded before the SDK call, so it exists even if disconnect throws.
        recordSy02NativeBleEvidence("DHBleSdk.disconnect", payload)
        emitDebugLog("rw_disconnect_requested", payload)
        try {
            DHBleSdk.disconnect()
        } catch (throwable: Throwable) {
            emitDebugLog(
                "rw_disconnect_failed",
                payload + mapOf("error" to (throwable.message ?: throwable.javaClass.simpleName))
            )
        }
        // Cleared whether or not the SDK disconnect succeeded.
        activeConnectUserInitiated = false
    }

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
        }, SY02_MANUAL_TAKEOVER_SETTLE_MS)
    }

    fun connect(
        id: String,
        name: String,
        addressHint: String,
        userInitiated: Boolean,
        bleMac: String = "",
        bleDeviceId: String = "",
        rawDataFlag: String = "",
        allowScanMatchWait: Boolean = true,
        allowVerifiedDirectConnect: Boolean = false,
    ) {
        executor.execute {
            if (userInitiated) {
                val activeTarget = currentDeviceId?.takeIf { it.isNotBlank() }
                // sessionActive is true only before post-connect readiness, and only when a
                // connect is in flight or transport, system GATT and SDK all report connected. A
                // null from either probe counts as not connected, because of the == true checks.
                val action = resolveRwConnectOwnership(
                    userInitiated = true,
                    sameTarget = activeTarget?.equals(id, ignoreCase = true) == true ||
                        activeTarget?.let { matchesActiveRwTarget(id, addressHint, currentDevice) } == true,
                    sessionActive = !postConnectReady && (
                        connectInFlight ||
                            (
                                transportConnected &&
                                    systemGattConnectedForCurrentDevice() == true &&
                                    sdkBleConnected() == true
                                )
                        ),
                    activeSessionUserInitiated = activeConnectUserInitiated,
                )
                when (action) {
                    // The user asked for the target that is already being connected, so the UI is
                    // refreshed from cached state and no new attempt starts.
                    RwConnectOwnershipAction.JOIN_USER_SESSION -> {
                        emitDebugLog(
                            "rw_manual_connect_join_user_session",
                            mapOf("id" to id, "transportConnected" to transportConnected),
                        )
                        val state = devices[id]
                        when {
                            !postConnectReady && transportConnected && state != null -> applyRwWaitingForProtocolUi(state)
                            transportConnected && state != null -> updateUiStatus(id, true, state.status, state.busy)
                            else -> updateConnectingUiStatus(id)
                        }
                        return@execute
                    }
                    RwConnectOwnershipAction.TAKE_OVER_AUTOMATIC_SESSION -> {
                        takeOverAutomaticConnectionForUser(
                            id,
                            name,
                            addressHint,
                            bleMac,
                            bleDeviceId,
                            rawDataFlag,
                            allowScanMatchWait,
                            allowVerifiedDirectConnect,
                        )
                        return@execute
                    }
                    // This branch does not return. After resetting holds, recovery counters and
                    // the SDK runtime, it falls through to the normal connect path below.
                    RwConnectOwnershipAction.START_NEW_SESSION -> {
                        clearAutomaticConnectHold("user_initiated")
                        // The persisted hold is cleared as well as the in-memory flag. apply()
                        // writes asynchronously.
                        nativeManualDisconnectHold = false
                        prefs().edit()
                            .putBoolean(KEY_MANUAL_DISCONNECT_HOLD, false)
                            .apply()
                        connectionRecoveryAttempts = 0
                        connectionRecoveryToken += 1
                        resetVerifiedDirectBudget("user_initiated")
                        // The status is read before the reset, so the reset sees the stage the
                        // failed attempt reached.
                        val stage = devices[id]?.status.orEmpty()
                        resetSdkRuntimeForReconnect(
                            reason = "manual_connect_after_failure",
                            id = id,
                            disconnectTransport = true,
                            foregroundRecovery = false,
                            userInitiated = true,
                            connectionStatus = stage,
                        )
                    }
                }
            } else if (isAutomaticConnectHeld(id, addressHint, bleMac, bleDeviceId, rawDataFlag)) {
                resetPendingAutoConnect()
                emitDebugLog(
                    "rw_auto_connect_skip",
                    mapOf(
                        "reason" to "connection_failure_wait_user_retry",
                        "id" to id,
                        "addressHint" to addressHint,
                    )
                )
                return@execute
            }
            // Automatic connects are skipped while F01 is the active vendor. User connects still
            // proceed.
            if (!userInitiated && isF01ActiveVendor()) {
                resetPendingAutoConnect()
                emitDebugLog(
                    "rw_auto_connect_skip",
                    mapOf(
                        "reason" to "active_vendor_f01",
                        "id" to id,
                        "name" to name,
                        "addressHint" to addressHint,
                    )
                )
                return@execute
            }
            // An automatic connect must match the active target. Otherwise it fails the pending
            // request and does not retry.
            if (!userInitiated && !matchesActiveRwTarget(id, addressHint)) {
                resetPendingAutoConnect()
                failPendingAutoConnect(
                    reason = "active_target_mismatch",
                    id = id,
                    name = name,
                    addressHint = addressHint.ifBlank { id },
                    data = mapOf("activeKeys" to activeRwTargetKeys().joinToString(",")),
                )
                return@execute
            }
            val activeDeviceId = currentDeviceId?.takeIf { it.isNotBlank() }
            // A second request for the device already being connected only refreshes the
            // connecting UI.
            if (connectInFlight && activeDeviceId == id) {
                updateConnectingUiStatus(id)
                return@execute
            }
            // This applies to user and automatic requests alike. A request for the same id before
            // pendingAutoConnectDeadlineMs is ignored, so repeated taps do not restart the scan
            // wait.
            pendingAutoConnectId?.takeIf {
                it.trim().equals(id, ignoreCase = true) && System.currentTimeMillis() < pendingAutoConnectDeadlineMs
            }?.let {
                emitDebugLog(
                    "rw_connect_duplicate_pending_ignored",
                    mapOf("id" to id, "deadlineMs" to pendingAutoConnectDeadlineMs),
                )
                updateConnectingUiStatus(id)
                return@execute
            }
            // Joining observes the protocol phase of a transport that is already up, instead of
            // tearing it down and reconnecting.
            val timelineBelongsToTarget = activeDeviceId == id || matchesActiveRwTarget(id, addressHint)
            if (
                RwProtocolObservationJoinRules.shouldJoin(
                    postConnectReady = postConnectReady,
                    transportConnected = transportConnected,
                    sameTarget = timelineBelongsToTarget,
                    systemGattConnected = systemGattConnectedForCurrentDevice(),
                    sdkConnected = sdkBleConnected(),
                )
            ) {
                joinRwProtocolObservation(id, if (userInitiated) "user_connect" else "auto_restore")
                return@execute
            }
            // A cached connected flag is trusted only when the ready epoch equals the current
            // epoch and transport, system GATT and SDK all agree. Anything else is stale, so it is
            // marked connecting and disconnected before a fresh attempt.
            if (devices[id]?.connected == true) {
                val existingState = devices[id]
                if (existingState != null && postConnectReady && transportConnected &&
                    readyConnectionEpoch == connectionEpoch &&
                    systemGattConnectedForCurrentDevice() == true &&
                    sdkBleConnected() == true
                ) {
                    updateUiStatus(id, true, "connected", busy = false)
                    emitDeviceState(existingState)
                    return@execute
                }
                emitDebugLog(
                    "rw_connect_existing_state_stale",
                    mapOf(
                        "id" to id,
                        "epoch" to connectionEpoch,
                        "readyEpoch" to readyConnectionEpoch,
                        "connectReady" to postConnectReady,
                        "transportConnected" to transportConnected,
                        "systemGattConnected" to systemGattConnectedForCurrentDevice(),
                        "sdkConnected" to sdkBleConnected(),
                    )
                )
                existingState?.connected = false
                existingState?.busy = true
                existingState?.status = "connecting"
                disconnectWithReason("stale_cached_connection_before_connect", id)
            }
            // Verified direct connects are allowed when requested or while the RW scan is throttled.
            val verifiedDirectAllowed =
                !(!allowVerifiedDirectConnect && System.currentTimeMillis() >= rwScanThrottledUntilMs)
            val immutableScanIdentity = if (verifiedDirectAllowed) {
                suppliedVerifiedSy02Identity(name, addressHint, bleMac, bleDeviceId, rawDataFlag)
                    ?.takeIf { identity ->
                        // A supplied identity is kept only when it shares a key with the target.
                        val targetKeys = setOf(
                            normalizeBleKey(id),
                            normalizeBleKey(addressHint),
                            normalizeBleKey(bleMac),
                        ).filter { it.isNotEmpty() }.toSet()
                        // If none of id, addressHint or bleMac yields a non-empty key, any
                        // supplied identity is accepted. A rejected or absent identity falls back
                        // to the persisted one.
                        targetKeys.isEmpty() || identity.normalizedKeys().any { it in targetKeys }
                    }
                    ?: persistedSy02IdentityForTarget(id, addressHint)
            } else {
                null
            }
            // For a user connect, prefer a cached SY02 scan device that has fresh system scan evidence.
            val scanMatchedDevice = if (userInitiated) {
                cachedScanDeviceForUserSy02Connect(id, addressHint, bleMac, bleDeviceId, rawDataFlag)
                    ?.takeIf { hasFreshSystemScanEvidence(id, it) }
            } else {
                null
            }
            // Lookup order: the scan-matched SY02 device first, then cache entries keyed by id,
            // addressHint, bleMac, bleDeviceId and rawDataFlag. The scan-page cache is tried last,
            // and only for user connects.
            val device = scanMatchedDevice
                ?: scannedBleDevices[id]
                ?: scannedBleDevices[addressHint]
                ?: scannedBleDevices[bleMac]
                ?: scannedBleDevices[bleDeviceId]
                ?: scannedBleDevices[rawDataFlag]
                ?: if (userInitiated) {
                    cachedScanDeviceForUserScanPageConnect(id, addressHint, name, bleMac, bleDeviceId, rawDataFlag)
                } else {
                    null
                }
            // Any cached device without fresh Android system scan evidence is dropped, whatever
            // path found it.
            val rejectedCachedDeviceForFreshScan = device != null && !hasFreshSystemScanEvidence(id, device)
            if (rejectedCachedDeviceForFreshScan) {
                emitDebugLog(
                    "rw_auto_reconnect_cached_scan_rejected",
                    mapOf(
                        "id" to id,
                        "addressHint" to addressHint,
                        "bleMac" to (device?.bleMac ?: ""),
                        "bleDeviceId" to (device?.bleDeviceId ?: ""),
                        "rawDataFlag" to (device?.rawDataFlag ?: ""),
                        "rssi" to device?.bleRssi,
                        "reason" to "no_recent_android_system_scan",
                    )
                )
            }
            val freshCachedDevice = device.takeUnless { rejectedCachedDeviceForFreshScan }
            // An automatic connect must not attach to a freshly scanned device whose identity
            // differs from the active target.
            if (!userInitiated && freshCachedDevice != null && !matchesActiveRwTarget(id, addressHint, freshCachedDevice)) {
                resetPendingAutoConnect()
                failPendingAutoConnect(
                    reason = "scan_device_identity_mismatch",
                    id = id,
                    name = name,
                    addressHint = addressHint.ifBlank { id },
                    data = mapOf(
                        "bleMac" to (freshCachedDevice.bleMac ?: ""),
                        "bleDeviceId" to (freshCachedDevice.bleDeviceId ?: ""),
                        "rawDataFlag" to (freshCachedDevice.rawDataFlag.orEmpty()),
                    ),
                )
                return@execute
            }
            // A weak signal is only logged. The automatic connect still goes ahead.
            if (!userInitiated && freshCachedDevice != null && isWeakAutoReconnectSignal(freshCachedDevice.bleRssi)) {
                emitDebugLog(
                    "rw_auto_reconnect_cached_weak_signal_continue",
                    mapOf(
                        "id" to id,
                        "rssi" to freshCachedDevice.bleRssi,
                        "threshold" to RECONNECT_RSSI_MIN_DBM,
                    )
                )
            }
            // The identity is used for a direct connect only if the policy approves it. Among the
            // inputs are the per-transaction attempt count and whether a fresh scan device already
            // exists.
            val verifiedDirectIdentity = immutableScanIdentity.takeIf {
                RwDirectReconnectPolicy.canUseVerifiedDirectIdentity(
                    userInitiated = userInitiated,
                    allowVerifiedDirectConnect = verifiedDirectAllowed,
                    verifiedDirectAttemptsThisTransaction = verifiedDirectAttemptsThisTransaction,
                    hasTrustedPersistedIdentity = immutableScanIdentity != null,
                    hasFreshScanEvidence = freshCachedDevice != null,
                )
            }
            verifiedDirectIdentity?.let(::rememberSy02ScanIdentity)
            // The reason is inferred from the caller's flag. If a direct connect was requested,
            // the budget is taken as spent; otherwise a fresh scan is required.
            if (immutableScanIdentity != null && verifiedDirectIdentity == null && !userInitiated) {
                emitDebugLog(
                    "rw_verified_direct_identity_skipped",
                    mapOf(
                        "id" to id,
                        "allowVerifiedDirectConnect" to verifiedDirectAllowed,
                        "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
                        "hasFreshScanEvidence" to (freshCachedDevice != null),
                        "reason" to if (allowVerifiedDirectConnect) {
                            "direct_budget_spent"
                        } else {
                            "recovery_requires_fresh_scan"
                        },
                    )
                )
            }
            // With no fresh device and no usable identity, the connect waits up to
            // PENDING_AUTO_CONNECT_TIMEOUT_MS for a scan to find the target. For example, now = 1
            // 000 000 gives a deadline of 1 008 000.
            if (freshCachedDevice == null && verifiedDirectIdentity == null && allowScanMatchWait) {
                pendingAutoConnectId = id
                pendingAutoConnectName = normalizedRwDisplayName(name)
                pendingAutoConnectAddress = addressHint.ifBlank { id }
                pendingAutoConnectDeadlineMs = System.currentTimeMillis() + PENDING_AUTO_CONNECT_TIMEOUT_MS
                devices.getOrPut(id) { RwDeviceState(id, normalizedRwDisplayName(name), addressHint.ifBlank { id }) }
                updateConnectingUiStatus(id)
                emitDebugLog(
                    "rw_connect_wait_for_scan_match",
                    mapOf(
                        "id" to id,
                        "name" to name,
                        "addressHint" to addressHint.ifBlank { id },
                        "userInitiated" to userInitiated,
                        "bleMac" to bleMac,
                        "bleDeviceId" to bleDeviceId,
                        "rawDataFlag" to rawDataFlag,
                        "allowScanMatchWait" to allowScanMatchWait,
                        "cachedKeys" to scannedBleDevices.size,
                    )
                )
                // Restart the SDK scan so the target can be matched from fresh results.
                runCatching { ScanBleService.getService().stopScan() }
                try {
                    ScanBleService.getService().startScan(true, null)
                } catch (error: Exception) {
                    emitDebugLog(
                        "rw_connect_scan_match_start_failed",
                        mapOf("id" to id, "error" to (error.message ?: error.javaClass.simpleName)),
                    )
                }
                // Schedule a system fallback scan unless a system scan is already running.
                val scanSession = if (rwScanSessionId > 0L) rwScanSessionId else System.currentTimeMillis()
                // A system scan counts as running only when both the scanner and its callback are
                // set.
                val alreadyActive = rwSystemScanner != null && rwSystemScanCallback != null
                if (!alreadyActive) {
                    scheduleSystemFallbackScan(scanSession, id, pendingAutoConnectDeadlineMs)
                }
                emitDebugLog(
                    "rw_connect_system_scan_evidence_wait",
                    mapOf(
                        "id" to id,
                        "sessionId" to scanSession,
                        "started" to alreadyActive,
                        "scheduled" to !alreadyActive,
                        "alreadyActive" to alreadyActive,
                    )
                )
            }
            // This has the same condition as the block above, so whenever that block runs, this
            // one also runs. It schedules the timeout and ends the call, so no connect is issued
            // without a scan match.
            if (freshCachedDevice == null && verifiedDirectIdentity == null && allowScanMatchWait) {
                pendingAutoConnectId = id
                pendingAutoConnectName = normalizedRwDisplayName(name)
                pendingAutoConnectAddress = addressHint.ifBlank { id }
                emitDebugLog(
                    "rw_auto_reconnect_wait_for_bound_scan_match",
                    mapOf(
                        "id" to id,
                        "name" to name,
                        "addressHint" to addressHint.ifBlank { id },
                        "fallback" to "fail_without_scan_match",
                    )
                )
                schedulePendingAutoReconnectTimeout(id, name, addressHint.ifBlank { id })
                return@execute
            }
            // The epoch is incremented before it is captured, and readiness is cleared, so the
            // ready check above fails until this attempt becomes ready.
            connectionEpoch += 1
            val epochForConnection = connectionEpoch
            resetPostConnectSessionState()
            transportConnected = false
            lastTransportConnectedAtMs = 0L
            readyConnectionEpoch = 0L
            connectInFlight = true
            activeConnectUserInitiated = userInitiated
            // A direct connect counts as verified only when no fresh scan device exists. A fresh
            // device always wins.
            val verifiedDirect = freshCachedDevice == null && verifiedDirectIdentity != null
            activeConnectVerifiedDirect = verifiedDirect
            // Only automatic direct attempts consume the budget. A user-initiated start resets it.
            if (verifiedDirect && !userInitiated) verifiedDirectAttemptsThisTransaction += 1
            // A scan-derived identity is preferred. The verified identity is used only when none
            // resolves.
            val immutableIdentity = resolveSy02ScanIdentity(
                id, addressHint, bleMac, bleDeviceId, rawDataFlag, freshCachedDevice,
            ) ?: verifiedDirectIdentity
            val selected = newBleDeviceForConnect(
                immutableIdentity, freshCachedDevice, id, name, addressHint, bleMac, bleDeviceId, rawDataFlag,
            )
            currentDevice = selected
            currentDeviceId = id
            devices.getOrPut(id) { RwDeviceState(id, normalizedRwDisplayName(name), addressHint.ifBlank { id }) }
            updateConnectingUiStatus(id)
            // While the sync state machine waits for a reconnect, the UI shows "syncing" rather
            // than "connecting".
            val isStrongSy02SyncRecoveryReconnect = sy02SyncState.isWaitingForReconnect
            sendEvent("connection", mapOf(
                "id" to id,
                "state" to "connecting",
                "connected" to false,
                "status" to if (isStrongSy02SyncRecoveryReconnect) "syncing" else "connecting",
                "busy" to true,
                "name" to normalizedRwDisplayName(name),
                "vendor" to RW_VENDOR_ID,
                "source" to RW_VENDOR_ID,
                "addressHint" to addressHint.ifBlank { id },
                "stage" to if (freshCachedDevice == null && verifiedDirectIdentity != null)
                    "verified_identity_direct" else "connect",
                "allowScanMatchWait" to allowScanMatchWait,
            ))
            try {
                val isSy02ConnectReason = if (sy02SyncRecoveryReconnect) {
                    "sync_recovery_reconnect"
                } else {
                    "connect"
                }
                sy02SessionLogger.beginConnection(
                    reason = isSy02ConnectReason,
                    data = mapOf(
                        "id" to id,
                        "name" to normalizedRwDisplayName(name),
                        "address" to (selected.bleMac ?: addressHint.ifBlank { id }),
                        "userInitiated" to userInitiated,
                    ),
                )
                emitDebugLog("rw_connect_start", mapOf(
                    "id" to id,
                    "name" to name,
                    "addressHint" to addressHint.ifBlank { id },
                    "userInitiated" to userInitiated,
                    "requestedBleMac" to bleMac,
                    "requestedBleDeviceId" to bleDeviceId,
                    "requestedRawDataFlag" to rawDataFlag,
                    "cachedDevice" to (freshCachedDevice != null),
                    "allowScanMatchWait" to allowScanMatchWait,
                    "directFallback" to (freshCachedDevice == null && !allowScanMatchWait),
                    "aggressiveSy02ScanConnect" to (scanMatchedDevice != null),
                    "immutableScanIdentity" to (immutableIdentity != null),
                    "verifiedDirectIdentity" to verifiedDirect,
                    "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
                    "identitySource" to (immutableIdentity?.source?.name ?: "none"),
                    "scanPageCachedDevice" to (freshCachedDevice != null && scanMatchedDevice == null && userInitiated && isSy02ScanName(name)),
                    "bleMac" to (selected.bleMac ?: ""),
                    "bleDeviceId" to (selected.bleDeviceId ?: ""),
                    "rawDataFlag" to (selected.rawDataFlag ?: ""),
                ))
                recordSy02NativeBleEvidence("DHBleSdk.setConnectBleCallback", mapOf(
                    "RingConnectBleCallback" to "RwBleController",
                    "BluetoothDevice.getAddress" to (selected.bleMac ?: addressHint.ifBlank { id }),
                ))
                // The callback is registered before connectDeviceWithModel, so events raised
                // during the connect reach a handler bound to this attempt's epoch.
                DHBleSdk.setConnectBleCallback(ringConnectCallbackForEpoch(epochForConnection))
                // An automatic verified direct connect is abandoned for a scan if system GATT and
                // the SDK disagree before it starts.
                if (
                    !userInitiated &&
                    verifiedDirect &&
                    RwDirectReconnectPolicy.isGattHalfOpen(
                        systemGattConnectedForCurrentDevice(),
                        sdkBleConnected(),
                    )
                ) {
                    emitDebugLog(
                        "rw_verified_direct_half_open_before_connect",
                        mapOf(
                            "id" to id,
                            "sdkConnected" to sdkBleConnected(),
                            "systemGattConnected" to systemGattConnectedForCurrentDevice(),
                        ),
                    )
                    abortUnconfirmedDirectHandshakeToScan(
                        id = id,
                        name = name,
                        addressHint = addressHint.ifBlank { id },
                        device = selected,
                        reason = "verified_direct_gatt_half_open",
                    )
                    return@execute
                }
                recordSy02NativeBleEvidence("DHBleSdk.connectDeviceWithModel", mapOf(
                    "BleDevice.bleName" to (selected.bleName ?: ""),
                    "BleDevice.bleMac" to (selected.bleMac ?: ""),
                    "BleDevice.bleDeviceId" to (selected.bleDeviceId ?: ""),
                    "BleDevice.rawDataFlag" to (selected.rawDataFlag ?: ""),
                    "userInitiated" to userInitiated,
                    "verifiedIdentityDirect" to verifiedDirect,
                ))
                // The SDK's GATT layer takes its context from initSDK, which a connect with no
                // scan before it has not run yet.
                if (!sdkRuntimeInitialized) DHBleSdk.initSDK(context)
                DHBleSdk.connectDeviceWithModel(selected)
                // Probe early whether the SDK reports the connection.
                scheduleEarlySdkConnectedProbe(selected, id, epochForConnection, 1)
                if (verifiedDirect) {
                    // A verified direct attempt uses its own handshake timeout in place of the
                    // generic watchdog.
                    scheduleVerifiedDirectHandshakeTimeout(selected, id, name, addressHint.ifBlank { id }, epochForConnection)
                } else {
                    // Watchdog for an attempt that never becomes ready.
                    mainHandler.postDelayed({ executor.execute { if (connectionEpoch == epochForConnection && !postConnectReady) {
                        // This runs 8 000 ms after the connect, on the executor. It acts only if
                        // no later attempt changed the epoch and this attempt never became ready.
                        emitDebugLog("rw_connect_timeout_watchdog", mapOf("id" to id, "bleMac" to (selected.bleMac ?: addressHint)))
                        disconnectWithReason("rw_connect_timeout_watchdog", id)
                        updateUiStatus(id, false, "failed", busy = false)
                        sendEvent("connection", mapOf(
                            "id" to id,
                            "state" to "failed",
                            "name" to name,
                            "vendor" to RW_VENDOR_ID,
                            "source" to RW_VENDOR_ID,
                            "addressHint" to addressHint.ifBlank { id },
                            "reason" to "rw_connect_timeout_watchdog",
                            "allowScanMatchWait" to false,
                        ))
                    } } }, 8_000L)
                }
            } catch (error: Exception) {
                // connectInFlight is cleared first, so the failure is not mistaken for an attempt
                // still in progress.
                connectInFlight = false
                disconnectWithReason("connect_exception", id)
                recordSy02NativeBleEvidence("DHBleSdk.connectDeviceWithModel", mapOf(
                    "BleDevice.bleMac" to (selected.bleMac ?: addressHint.ifBlank { id }),
                    "throwable" to error.javaClass.simpleName,
                    "message" to (error.message ?: ""),
                ))
                updateUiStatus(id, false, "failed", busy = false)
                sendEvent("connection", mapOf(
                    "id" to id,
                    "state" to "failed",
                    "name" to name,
                    "vendor" to RW_VENDOR_ID,
                    "source" to RW_VENDOR_ID,
                    "addressHint" to addressHint.ifBlank { id },
                    "reason" to (error.message ?: "connect_failed"),
                ))
            }
        }
    }

    /** connect 的 8 秒软超时检查：仍未连上时记录证据，并按 SDK/系统 GATT 状态决定等待或中止。 */
    private fun checkConnectSoftTimeout(
        epoch: Long,
        device: BleDevice,
        id: String,
        addressHint: String,
        name: String,
    ) {
        // Stale-timer guard: a newer connection epoch, a finished connect, or a different device
        // object or id means this check belongs to an attempt that has since been replaced.
        if (epoch != connectionEpoch || !connectInFlight ||
            currentDevice !== device || currentDeviceId != id
        ) {
            return
        }
        if (devices[id]?.connected == true) return
        val sdkConnectedNow = sdkBleConnected()
        val systemGattConnectedNow = systemGattConnectedForCurrentDevice()
        recordSy02NativeBleEvidence(
            name = "DHBleSdk.connectDeviceWithModel",
            extra = mapOf(
                "BleDevice.bleMac" to (device.bleMac ?: addressHint.ifBlank { id }),
                "result" to "soft_timeout",
                "timeoutMs" to 8000,
                "DHBleSdk.isBleConnected" to sdkConnectedNow,
                "BluetoothManager.getConnectionState(GATT)" to systemGattConnectedNow,
            ),
        )
        recordSy02NativeGattPassiveSnapshot(
            device.bleMac ?: addressHint.ifBlank { id },
            "DHBleSdk.connectDeviceWithModel_timeout",
        )
        // Only automatic connects are aborted on a half-open GATT; a user-initiated connect falls
        // through and keeps waiting.
        if (!activeConnectUserInitiated &&
            RwDirectReconnectPolicy.isGattHalfOpen(systemGattConnectedNow, sdkConnectedNow)
        ) {
            abortUnconfirmedDirectHandshakeToScan(
                id,
                name,
                addressHint.ifBlank { id },
                device,
                "soft_timeout_gatt_half_open",
            )
            return
        }
        // Neither the SDK nor the system GATT reports a link, so this only logs and keeps waiting
        // without disconnecting.
        if (sdkConnectedNow != true && systemGattConnectedNow != true) {
            emitDebugLog(
                "rw_connect_soft_timeout_wait_transport",
                mapOf("id" to id, "appDisconnect" to false),
            )
            return
        }
        emitDebugLog(
            "rw_connect_soft_timeout_wait_protocol",
            mapOf(
                "id" to id,
                "sdkConnected" to sdkConnectedNow,
                "systemGattConnected" to systemGattConnectedNow,
                "protocolObservationMs" to RwProtocolReadinessPolicy.terminalDelayFromGateStartMs(),
            ),
        )
    }

    /**
     * Polls for a connection the SDK may have made without calling back, and hands it to
     * handleRingConnected once both the SDK and the system GATT agree.
     */
    private fun scheduleEarlySdkConnectedProbe(
        expectedDevice: BleDevice,
        id: String,
        epoch: Long,
        attempt: Int,
    ) {
        // 首次 400ms，之后每 500ms 探测一次，最多 14 次。
        mainHandler.postDelayed({
            executor.execute {
                // This is the same stale-attempt guard as the soft timeout, checked again on the
                // worker thread when the probe actually runs.
                if (epoch != connectionEpoch || !connectInFlight ||
                    currentDevice !== expectedDevice || currentDeviceId != id
                ) {
                    return@execute
                }
                val device = devices[id]
                if (device?.connected == true) return@execute
                val sdkConnectedNow = sdkBleConnected()
                val systemGattConnectedNow = systemGattConnectedForCurrentDevice()
                if (sdkConnectedNow == true && systemGattConnectedNow == true) {
                    emitDebugLog(
                        "rw_connect_early_sdk_probe_recovered",
                        mapOf(
                            "id" to id,
                            "attempt" to attempt,
                            "sdkConnected" to true,
                            "systemGattConnected" to true,
                            "elapsedMs" to (attempt - 1).toLong() * RW_CONNECT_EARLY_PROBE_INTERVAL_MS + RW_CONNECT_EARLY_PROBE_INITIAL_DELAY_MS,
                        ),
                    )
                    handleRingConnected(epoch, expectedDevice)
                    return@execute
                }
                // Rescheduling stops after attempt 14, so probing ends at about 6.9 seconds.
                if (attempt < RW_CONNECT_EARLY_PROBE_MAX_ATTEMPTS) {
                    scheduleEarlySdkConnectedProbe(expectedDevice, id, epoch, attempt + 1)
                }
            }
        }, if (attempt == 1) {
            RW_CONNECT_EARLY_PROBE_INITIAL_DELAY_MS
        } else {
            RW_CONNECT_EARLY_PROBE_INTERVAL_MS
        })
    }

    /**
     * Clears the verified-direct attempt count and flag. It returns early when both are already
     * clear, so no reset is logged.
     */
    private fun resetVerifiedDirectBudget(reason: String) {
        if (verifiedDirectAttemptsThisTransaction == 0 && !activeConnectVerifiedDirect) return
        verifiedDirectAttemptsThisTransaction = 0
        activeConnectVerifiedDirect = false
        emitDebugLog("rw_verified_direct_budget_reset", mapOf("reason" to reason))
    }

    /**
     * Drops an unconfirmed direct handshake. It tries a fresh-scan recovery first, and only when
     * the policy refuses does it hold automatic connects and report a failure.
     */
    private fun abortUnconfirmedDirectHandshakeToScan(
        id: String,
        name: String,
        addressHint: String,
        device: BleDevice?,
        reason: String,
    ) {
        activeConnectVerifiedDirect = false
        emitDebugLog(
            "rw_direct_handshake_abort_to_scan",
            mapOf(
                "id" to id,
                "reason" to reason,
                "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
            ),
        )
        // Passing true disconnects the current transport as part of preparing the recovery.
        if (scheduleFreshScanRecovery(id, name, addressHint, device, reason, true)) {
            return
        }
        // The hold is set before connectInFlight is cleared, so automatic connects stay blocked
        // while the failure is published.
        holdAutomaticConnectAfterTerminalFailure(id, addressHint, device)
        connectInFlight = false
        val state = devices[id]
        state?.connected = false
        state?.busy = false
        state?.status = "failed"
        updateUiStatus(id, connected = false, status = "failed", busy = false)
        state?.let { emitDeviceState(it) }
        // 恢复不可用时向界面发布明确的失败结果。
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "failed",
                "name" to (state?.name ?: name),
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to addressHint,
                "reason" to reason,
                "wasConnected" to false,
            ),
        )
        // The disconnect comes last, after the UI and the event stream have already seen the
        // failed state.
        disconnectWithReason(reason, id)
    }

    /**
     * Gives a verified direct connect 1.8 seconds to confirm. After that it either accepts a link
     * that both sides confirm or aborts to a scan.
     */
    private fun scheduleVerifiedDirectHandshakeTimeout(
        expectedDevice: BleDevice,
        id: String,
        name: String,
        addressHint: String,
        epoch: Long,
    ) {
        mainHandler.postDelayed({
            executor.execute {
                if (epoch != connectionEpoch || !connectInFlight ||
                    currentDevice !== expectedDevice || currentDeviceId != id
                ) {
                    return@execute
                }
                // Any sign that connection handling already ran means this timeout has nothing
                // left to decide.
                if (devices[id]?.connected == true || postConnectReady || transportConnected) return@execute
                val sdkConnectedValue = sdkBleConnected()
                val systemGattConnectedValue = systemGattConnectedForCurrentDevice()
                val halfOpen = RwDirectReconnectPolicy.isGattHalfOpen(
                    systemGattConnectedValue,
                    sdkConnectedValue,
                )
                recordSy02NativeBleEvidence(
                    name = "DHBleSdk.connectDeviceWithModel",
                    extra = mapOf(
                        "BleDevice.bleMac" to (expectedDevice.bleMac ?: addressHint),
                        "result" to "verified_direct_handshake_timeout",
                        "timeoutMs" to 1800L,
                        "DHBleSdk.isBleConnected" to sdkConnectedValue,
                        "BluetoothManager.getConnectionState(GATT)" to systemGattConnectedValue,
                        "halfOpen" to halfOpen,
                    ),
                )
                // SDK 与系统 GATT 均已连接时按已连接处理，否则中止直连并转入扫描恢复。
                if (sdkConnectedValue == true && systemGattConnectedValue == true) {
                    emitDebugLog(
                        "rw_verified_direct_handshake_timeout_radio_confirmed",
                        mapOf(
                            "id" to id,
                            "sdkConnected" to true,
                            "systemGattConnected" to true,
                        ),
                    )
                    handleRingConnected(epoch, expectedDevice)
                    return@execute
                }
                abortUnconfirmedDirectHandshakeToScan(
                    id = id,
                    name = name,
                    addressHint = addressHint,
                    device = expectedDevice,
                    reason = if (halfOpen) {
                        "verified_direct_gatt_half_open"
                    } else {
                        "verified_direct_handshake_timeout"
                    },
                )
            }
        }, 1_800L)
    }

    /** 按恢复策略安排一次重新扫描后的自动重连；策略不再重试时返回 false。 */
    private fun scheduleFreshScanRecovery(
        id: String,
        name: String,
        addressHint: String,
        device: BleDevice?,
        reason: String,
        disconnectCurrentTransport: Boolean,
    ): Boolean {
        val decision = resolveRwConnectionRecovery(connectionRecoveryAttempts)
        if (!decision.shouldRetry) return false

        val recoveryDelayMs = decision.delayMs
        val forceRuntimeRebuild = decision.resetSdkRuntime
        // sdk_UNKNOWN 失败同样重建 SDK 运行时，且首轮恢复延迟至少 1.5 秒。
        val resetForUnknownOpening = reason.equals("sdk_UNKNOWN", ignoreCase = true)
        val resetSdkRuntime = forceRuntimeRebuild || resetForUnknownOpening
        // The delay is raised only on the first attempt. For example, a policy delay of 500 ms
        // becomes 1500 ms, while a policy delay of 3000 ms stays 3000 ms.
        val effectiveDelayMs = if (resetForUnknownOpening && decision.nextAttempt == 1) {
            max(recoveryDelayMs, 1_500L)
        } else {
            recoveryDelayMs
        }
        // Because && binds tighter than ||, "session > 0 and no terminal sent" is a single
        // condition here.
        if (rwHistoryBulkSyncActive || syncSessionId > 0 && !syncTerminalSent ||
            sy02SyncState.isActive
        ) {
            // 恢复前先结束仍在进行的历史同步。
            emitDebugLog(
                "rw_connection_recovery_preempt_sync",
                mapOf("id" to id, "reason" to reason, "session" to syncSessionId),
            )
            finishHistorySyncFailedIfActive(syncSessionId, "connection_recovery")
        }
        // The attempt count advances before scheduling. Incrementing the token makes any earlier
        // scheduled recovery stale.
        connectionRecoveryAttempts = decision.nextAttempt
        val token = ++connectionRecoveryToken
        connectionRecoveryScheduled = true
        // These flags are cleared so that the delayed task's !connectInFlight check can pass,
        // unless a new connect starts in the meantime.
        connectInFlight = false
        activeConnectUserInitiated = false
        activeConnectVerifiedDirect = false
        resetPendingAutoConnect()

        resetPostConnectSessionState()
        // A failure to stop the scan is ignored so the rest of the recovery preparation still
        // runs.
        try {
            ScanBleService.getService().stopScan()
        } catch (_: Throwable) {
        }
        stopSystemFallbackScan(rwScanSessionId)
        // Scan caches are emptied so the reconnect depends on fresh scan results instead of old
        // ones.
        scannedBleDevices.clear()
        scannedSy02Identities.clear()
        systemScanEvidenceAtMs.clear()

        val normalizedAddress = addressHint.ifBlank { id }
        val state = devices.getOrPut(id) {
            RwDeviceState(
                id,
                normalizedRwDisplayName(name),
                normalizedAddress,
            )
        }
        state.connected = false
        state.busy = true
        state.status = "connecting"
        updateConnectingUiStatus(id)
        emitDeviceState(state)
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "connecting",
                "connected" to false,
                "status" to "connecting",
                "busy" to true,
                "name" to normalizedRwDisplayName(name),
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to normalizedAddress,
                "stage" to "fresh_scan_recovery",
                "failureReason" to reason,
                "recoveryAttempt" to decision.nextAttempt,
                "resetSdkRuntime" to resetSdkRuntime,
                "recoveryDelayMs" to effectiveDelayMs,
            ),
        )
        // 断开当前传输，或仅作废连接代次，使旧连接的迟到回调失效。
        if (disconnectCurrentTransport) {
            disconnectWithReason("recovery_prepare_$reason", id)
        } else {
            invalidateConnectionEpoch("recovery_prepare_$reason")
        }
        // The epoch is read after the disconnect or invalidation, so the delayed task compares
        // against the epoch that step leaves behind.
        val scheduledEpoch = connectionEpoch
        emitDebugLog(
            "rw_connection_recovery_scheduled",
            mapOf(
                "id" to id,
                "reason" to reason,
                "attempt" to decision.nextAttempt,
                "delayMs" to effectiveDelayMs,
                "resetSdkRuntime" to resetSdkRuntime,
                "connectionEpoch" to scheduledEpoch,
            ),
        )
        mainHandler.postDelayed({
            executor.execute {
                // The recovery runs only if no newer recovery was scheduled, the epoch has not
                // moved, and no connect is already in flight.
                if (token == connectionRecoveryToken &&
                    scheduledEpoch == connectionEpoch &&
                    !connectInFlight
                ) {
                    val currentState = devices[id]
                    if (currentState?.connected != true &&
                        matchesActiveRwTarget(id, addressHint, device)
                    ) {
                        connectionRecoveryScheduled = false
                        emitDebugLog(
                            "rw_connection_recovery_start",
                            mapOf(
                                "id" to id,
                                "reason" to reason,
                                "attempt" to decision.nextAttempt,
                                "resetSdkRuntime" to decision.resetSdkRuntime,
                            ),
                        )
                        // The SDK runtime is rebuilt before connect, so the new attempt starts on
                        // the rebuilt runtime.
                        if (resetSdkRuntime) {
                            rebuildSdkRuntimeInsideRecovery(reason, id)
                        }
                        connect(
                            id,
                            name,
                            addressHint.ifBlank { id },
                            false,
                            device?.bleMac ?: addressHint,
                            device?.bleDeviceId.orEmpty(),
                            device?.rawDataFlag.orEmpty(),
                            true,
                            false,
                        )
                        return@execute
                    }
                }
                // The flag is cleared only for the latest token, so a stale task cannot clear the
                // flag of a newer recovery.
                if (token == connectionRecoveryToken) connectionRecoveryScheduled = false
            }
        }, effectiveDelayMs)
        return true
    }

    /**
     * Records the identity keys of a terminal failure and blocks automatic connects to them for 15
     * seconds.
     */
    private fun holdAutomaticConnectAfterTerminalFailure(
        id: String,
        addressHint: String,
        device: BleDevice?,
    ) {
        // 按连接身份键暂停自动连接 15 秒，到期后尝试恢复上次连接的设备。
        connectionFailureHoldKeys = connectionIdentityKeys(id, addressHint, device)
        connectionFailureHoldUntilMs = System.currentTimeMillis() + RW_RECONNECT_CIRCUIT_BREAK_MS
        val token = ++connectionFailureHoldToken
        emitDebugLog("rw_connection_failure_hold_enabled", mapOf(
            "id" to id,
            "identityKeys" to connectionFailureHoldKeys.joinToString(","),
            "holdMs" to RW_RECONNECT_CIRCUIT_BREAK_MS,
        ))
        // The timer fires 50 ms after the hold ends, so the circuit check sees it as expired. For
        // example, a hold until T + 15000 is checked at about T + 15050.
        mainHandler.postDelayed({
            executor.execute {
                // A newer hold replaces the token, and this stale timer then does nothing.
                if (token != connectionFailureHoldToken ||
                    isRwReconnectCircuitOpen(
                        System.currentTimeMillis(),
                        connectionFailureHoldUntilMs,
                    )
                ) {
                    return@execute
                }
                clearAutomaticConnectHold("cooldown_elapsed")
                restoreLastConnectedFromNativePrefs(
                    "circuit_breaker_expired",
                )
            }
        }, 15_050L)
    }

    /**
     * Ends a pending automatic reconnect that got no scan evidence before its deadline, and falls
     * back to a fresh-scan recovery without disconnecting.
     */
    private fun schedulePendingAutoReconnectTimeout(
        id: String,
        name: String,
        addressHint: String,
    ) {
        // The deadline is captured now. If it changes later, this timer is out of date and exits.
        val deadline = pendingAutoConnectDeadlineMs
        mainHandler.postDelayed({
            executor.execute {
                if (pendingAutoConnectId != id || pendingAutoConnectDeadlineMs != deadline ||
                    connectInFlight || currentDeviceId == id
                ) {
                    return@execute
                }
                // The pending slot is cleared before the connected check, so it is freed even when
                // the device is already connected.
                pendingAutoConnectId = null
                pendingAutoConnectDeadlineMs = 0L
                if (devices[id]?.connected == true) return@execute
                // This is how far past the deadline the check actually ran.
                val elapsedMs = System.currentTimeMillis() - deadline
                emitDebugLog(
                    "rw_auto_reconnect_preflight_expired",
                    mapOf(
                        "id" to id,
                        "syncActive" to rwHistoryBulkSyncActive,
                        "elapsedMs" to elapsedMs,
                    ),
                )
                scheduleFreshScanRecovery(
                    id = id,
                    name = name,
                    addressHint = addressHint,
                    device = null,
                    reason = "scan_evidence_missing_after_preflight",
                    disconnectCurrentTransport = false,
                )
            }
        }, (deadline - System.currentTimeMillis()).coerceAtLeast(1_000L) + 300L)
    }

    // Runs once the pending auto reconnect scan deadline passes without a match.
    private fun onPendingAutoReconnectTimeout(id: String, deadlineMs: Long, name: String, addressHint: String) {
        executor.execute {
            val pendingId = pendingAutoConnectId?.trim()
            // A timeout from an older target or one that fires early does nothing. A null pending
            // id becomes an empty string, which never equals a non-blank id, and ids are compared
            // without regard to case.
            if (!(pendingId ?: "").equals(id, ignoreCase = true) || System.currentTimeMillis() < deadlineMs) {
                return@execute
            }
            // The weak-signal details are read before resetPendingAutoConnect so the failure
            // report still has them.
            val weakRssi = pendingAutoConnectWeakRssi
            val weakId = pendingAutoConnectWeakId
            val weakAtMs = pendingAutoConnectWeakAtMs
            resetPendingAutoConnect()
            try {
                // A failed scan stop is ignored so the timeout still finishes its cleanup.
                ScanBleService.getService().stopScan()
            } catch (_: Throwable) {
            }
            stopSystemFallbackScan(rwScanSessionId)
            // Reaching the device or starting a connect before the deadline cancels the failure.
            if (devices[id]?.connected == true || connectInFlight) {
                return@execute
            }
            // Any weak-signal sighting during the scan changes the reason from scan_no_target to
            // weak_signal.
            val reason = if (weakRssi != null) "weak_signal" else "scan_no_target"
            // A scheduled fresh-scan recovery takes the place of the hold and the failure report.
            if (scheduleFreshScanRecovery(id, name, addressHint, null, reason, false)) {
                return@execute
            }
            holdAutomaticConnectAfterTerminalFailure(id, addressHint, null)
            // weakAgeMs is null when no weak signal was seen. For example, weakAtMs 1000 and now
            // 4000 gives 3000.
            failPendingAutoConnect(
                id,
                name,
                addressHint,
                reason,
                mapOf(
                    "stage" to "auto_reconnect_scan_timeout",
                    "weakRssi" to weakRssi,
                    "weakId" to weakId,
                    "weakAgeMs" to if (weakAtMs > 0L) System.currentTimeMillis() - weakAtMs else null,
                )
            )
            emitDebugLog(
                "rw_auto_reconnect_scan_match_timeout",
                mapOf(
                    "id" to id,
                    "name" to name,
                    "addressHint" to addressHint,
                    "deadlineMs" to deadlineMs,
                    "fallback" to "failed_without_direct_connect",
                    "reason" to reason,
                    "weakRssi" to weakRssi,
                )
            )
        }
    }

    /**
     * manualHold defaults to true, so a plain disconnect saves the hold.
     */
    fun disconnect(id: String, manualHold: Boolean = true) {
        disconnectNow(id, manualHold)
    }

    private fun refreshResidentNotification(state: RwDeviceState, status: String = state.status) {
        // A blank name or an SY02 scan name is shown as "SY02".
        val title = if (!isSy02ScanName(state.name) && state.name.isNotBlank()) state.name else "SY02"
        // A null battery level or one outside 0..100 is left out of the text.
        val battery = state.batteryPercent?.takeIf { it in 0..100 }
        // "connecting" uses the same label as "syncing". An unknown status falls back to the
        // connected flag.
        val label = when (status.trim().lowercase(Locale.ROOT)) {
            "syncing" -> "同步中"
            "disconnected" -> "未连接"
            "failed" -> "连接异常"
            "connecting" -> "同步中"
            "connected" -> "已连接"
            else -> if (state.connected) "已连接" else "未连接"
        }
        // For example, connected with battery 80 gives "已连接 · 电量 80%".
        val text = if (battery != null) "$label · 电量 $battery%" else label
        SampleBleService.updateForegroundNotification(
            context,
            title,
            text,
            "assets/images/logoV1.png",
            "rw",
        )
    }

    fun refreshResidentNotificationFromFlutter(id: String, name: String, batteryPercent: Int?) {
        // A blank id means the connected device. If there is no matching state, nothing is
        // updated.
        val state = (if (id.isNotBlank()) devices[id] else connectedState()) ?: return
        if (name.isNotBlank()) {
            state.name = name
        }
        // A missing or out-of-range battery value keeps the previously stored level.
        if (batteryPercent != null && batteryPercent in 0..100) {
            state.batteryPercent = batteryPercent
        }
        // A blank stored status is shown as connected.
        refreshResidentNotification(state, state.status.ifBlank { "connected" })
    }

    private fun disconnectNow(
        id: String,
        manualHold: Boolean = true,
        silentBackgroundRelease: Boolean = false,
    ) {
        // The active id is read before any state is cleared, so it is included in the targets.
        val activeId = currentDeviceId?.takeIf { it.isNotBlank() }
        connectInFlight = false
        connectionRecoveryScheduled = false
        // Raising the token makes any recovery scheduled earlier see a different token.
        connectionRecoveryToken += 1
        if (manualHold) {
            nativeManualDisconnectHold = true
            // The manual hold is also saved, so it survives a restart.
            prefs().edit().putBoolean("manual_disconnect_hold", true).apply()
        }
        resetPendingAutoConnect()
        resetPostConnectSessionState()
        // Raising the token marks any post-connect readiness still pending as belonging to an
        // older connection.
        postConnectReadyToken += 1
        // Stop any realtime stream and active history sync as a connection drop would.
        emitRealtimeStoppedForActive("disconnected")
        finishHistorySyncFailedIfActive(syncSessionId, "disconnected")
        disconnectWithReason(if (manualHold) "manual_disconnect" else "background_release", id)
        // Mark the requested, active and any busy devices disconnected right away.
        val targetIds = mutableSetOf<String>()
        if (id.isNotBlank()) targetIds.add(id)
        activeId?.let(targetIds::add)
        // Busy, syncing and connecting devices are included so none stays stuck in a transient
        // state after the disconnect.
        devices.filterValues { it.connected || it.busy || it.status == "syncing" || it.status == "connecting" }
            .keys.forEach(targetIds::add)
        targetIds.forEach { targetId ->
            devices[targetId]?.apply {
                connected = false
                busy = false
                status = "disconnected"
                // A silent background release updates the stored state but sends no UI update or
                // event.
                if (!silentBackgroundRelease) {
                    updateUiStatus(targetId, false, "disconnected", busy = false)
                }
            }
        }
        if (activeId == null || targetIds.contains(activeId)) {
            currentDevice = null
            currentDeviceId = null
        }
        if (!silentBackgroundRelease) {
            sendEvent(
                "connection",
                mapOf(
                    "id" to id,
                    "state" to "disconnected",
                    "vendor" to "rw",
                    "source" to "rw",
                    "manualHold" to manualHold
                )
            )
        }
    }

    /**
     * Releases the RW device when switching to another vendor: forgets the preferred
     * device, clears the stored RW state and disconnects the active device.
     */
    fun suppressAutoReconnectForSwitching(): Boolean {
        // The active id is read before currentDeviceId is cleared below, so that device can still
        // be disconnected.
        val activeId = currentDeviceId?.takeIf { it.isNotBlank() }
        connectInFlight = false
        resetPendingAutoConnect()

        // Forget the preferred RW device so it is not reconnected after switching vendors.
        currentDeviceId = null
        currentDevice = null
        flutterPrefs()
            .edit()
            .remove("flutter.rw_ble.preferred.id")
            .remove("flutter.rw_ble.preferred.name")
            .remove("flutter.rw_ble.preferred.address")
            .apply()
        // Clearing the whole store also removes the saved manual_disconnect_hold flag.
        prefs().edit().clear().apply()

        // Returns false only when the disconnect or the UI update throws. The stored preferences
        // are already removed by then.
        return try {
            disconnectWithReason(
                "switch_to_other_vendor",
                activeId ?: ""
            )
            activeId?.let { id ->
                devices[id]?.connected = false
                devices[id]?.busy = false
                updateUiStatus(id, false, "disconnected", busy = false)
                sendEvent(
                    "connection",
                    mapOf(
                        "id" to id,
                        "state" to "disconnected",
                        "vendor" to "rw",
                        "source" to "rw",
                    )
                )
            }
            true
        } catch (error: Exception) {
            emitDebugLog(
                "rw_suppress_auto_reconnect_failed",
                mapOf("error" to (error.message ?: error.javaClass.simpleName))
            )
            false
        }
    }

    /**
     * Each connect attempt gets its own callback that carries that attempt's epoch. A callback
     * from an earlier attempt then fails the epoch check in the handlers and cannot change the
     * current state.
     */
    private fun ringConnectCallbackForEpoch(epoch: Long): RingConnectBleCallback {
        return object : RingConnectBleCallback {
            override fun onRingConnecting(device: BleDevice?) {
                handleRingConnecting(epoch, device)
            }

            override fun onRingConnected(device: BleDevice?) {
                handleRingConnected(epoch, device)
            }

            override fun onRingConnectFailed(device: BleDevice?, reason: RingBleError) {
                handleRingConnectFailed(epoch, device, reason)
            }

            override fun onRingDidFunctionMenu(device: BleDevice?, supportMenuBean: SupportMenuBean) {
                handleRingDidFunctionMenu(epoch, device, supportMenuBean)
            }
        }
    }

    /**
     * The class-level callback passes the current epoch, so it never fails the epoch check. Only
     * the target-match check can reject it.
     */
    override fun onRingConnecting(device: BleDevice?) {
        handleRingConnecting(connectionEpoch, device)
    }

    private fun handleRingConnecting(epoch: Long, device: BleDevice?) {
        if (epoch != connectionEpoch) {
            emitDebugLog(
                "rw_connecting_callback_ignored_old_epoch",
                mapOf("callbackEpoch" to epoch, "currentEpoch" to connectionEpoch),
            )
            return
        }
        recordSy02NativeBleEvidence(
            name = "RingConnectBleCallback.onRingConnecting",
            extra = mapOf(
                "BleDevice.bleName" to (device?.bleName ?: ""),
                "BleDevice.bleMac" to (device?.bleMac ?: ""),
                "BleDevice.bleDeviceId" to (device?.bleDeviceId ?: ""),
                "BleDevice.rawDataFlag" to (device?.rawDataFlag ?: "")
            ),
        )
        // The active target id takes priority over the callback's MAC.
        val id = currentDeviceId?.takeIf { it.isNotBlank() } ?: device?.bleMac?.takeIf { it.isNotBlank() }
        // Ignore connecting callbacks for a device other than the active target.
        if (!callbackDeviceMatchesActiveTarget(device) || !matchesActiveRwTarget(id, device?.bleMac, device)) {
            emitDebugLog(
                "rw_connecting_callback_rejected",
                mapOf(
                    "reason" to "active_target_mismatch",
                    "id" to (id ?: ""),
                    "callbackMac" to (device?.bleMac ?: ""),
                    "callbackDeviceId" to (device?.bleDeviceId ?: ""),
                    "activeKeys" to activeRwTargetKeys().joinToString(",")
                )
            )
            return
        }
        id?.let {
            // The previous state is read before the UI update and supplies the name and address
            // fallbacks.
            val previous = devices[it]
            updateConnectingUiStatus(it)
            // While sy02SyncState waits for a reconnect, the status is reported as syncing instead
            // of connecting.
            sendEvent(
                "connection",
                mapOf(
                    "id" to it,
                    "state" to "connecting",
                    "connected" to false,
                    "status" to if (sy02SyncState.isWaitingForReconnect) {
                        "syncing"
                    } else {
                        "connecting"
                    },
                    "busy" to true,
                    "name" to (previous?.name ?: device?.bleName ?: "SY02"),
                    "vendor" to "rw",
                    "source" to "rw",
                    "addressHint" to (device?.bleMac ?: if (previous != null) previous.addressHint else it)
                )
            )
        }
    }

    override fun onRingConnected(device: BleDevice?) {
        handleRingConnected(connectionEpoch, device)
    }

    /**
     * Runs only for the connection attempt whose epoch is still current, so late callbacks from an
     * earlier attempt can't mark a newer one connected.
     */
    private fun handleRingConnected(epoch: Long, device: BleDevice?) {
        if (epoch != connectionEpoch) {
            emitDebugLog(
                "rw_connected_callback_ignored_old_epoch",
                mapOf("callbackEpoch" to epoch, "currentEpoch" to connectionEpoch),
            )
            return
        }
        remoteMeasurementConnectRetryCount = 0
        recordSy02NativeBleEvidence(
            name = "RingConnectBleCallback.onRingConnected",
            mapOf(
                "BleDevice.bleName" to (device?.bleName ?: ""),
                "BleDevice.bleMac" to (device?.bleMac ?: ""),
                "BleDevice.bleDeviceId" to (device?.bleDeviceId ?: ""),
                "BleDevice.rawDataFlag" to (device?.rawDataFlag ?: ""),
            ),
        )
        val (id, state) = stateForConnectedDevice(device) ?: return
        // Both probes must report true; a null from either counts as unconfirmed and the callback
        // is dropped.
        val systemConnected = systemGattConnectedForCurrentDevice()
        val sdkConnected = sdkBleConnected()
        if (systemConnected != true || sdkConnected != true) {
            emitDebugLog(
                "rw_connected_callback_rejected_transport_not_confirmed",
                mapOf(
                    "id" to id,
                    "callbackMac" to (device?.bleMac ?: ""),
                    "systemGattConnected" to systemConnected,
                    "sdkConnected" to sdkConnected,
                ),
            )
            return
        }
        // A repeated callback for the device already marked transport-connected is ignored, so the
        // ready gate and watchdog aren't started twice.
        if (transportConnected && currentDeviceId == id) {
            emitDebugLog(
                "rw_connected_callback_duplicate_ignored",
                mapOf(
                    "id" to id,
                    "callbackMac" to (device?.bleMac ?: ""),
                    "epoch" to epoch,
                    "protocolReady" to postConnectReady,
                ),
            )
            return
        }
        transportConnected = true
        lastTransportConnectedAtMs = System.currentTimeMillis()
        connectInFlight = false
        currentDevice = device ?: currentDevice
        currentDeviceId = id
        // Transport is up but the protocol isn't ready yet, so the UI and the event below report
        // "connecting" with connected=false.
        applyRwWaitingForProtocolUi(state)
        refreshResidentNotification(state, state.status)
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "connecting",
                "connected" to false,
                "status" to state.status,
                "busy" to state.busy,
                "name" to state.name,
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to state.addressHint,
                "stage" to "transport_connected",
                "protocolReady" to false,
                "connectionEpoch" to epoch,
            ),
        )
        emitDebugLog(
            "rw_transport_connected_wait_protocol_ready",
            mapOf(
                "id" to id,
                "epoch" to epoch,
                "systemGattConnected" to systemConnected,
                "sdkConnected" to sdkConnected,
            ),
        )
        beginPostConnectReadyGate(id, epoch)
        startConnectionWatchdog(state, currentDevice, epoch)
    }

    private fun startConnectionWatchdog(
        expectedState: RwDeviceState,
        expectedDevice: BleDevice?,
        epoch: Long,
    ) {
        // Bumping the token ends any earlier watchdog chain, since each scheduled check exits once
        // its token no longer matches.
        connectionWatchdogToken += 1
        scheduleConnectionWatchdog(
            token = connectionWatchdogToken,
            expectedState = expectedState,
            expectedDevice = expectedDevice,
            epoch = epoch,
            falseCount = 0,
        )
    }

    private fun scheduleConnectionWatchdog(
        token: Int,
        expectedState: RwDeviceState,
        expectedDevice: BleDevice?,
        epoch: Long,
        falseCount: Int,
    ) {
        // The delay runs on the main looper, but the checks run on the single-thread executor, so
        // they are serialized with other executor work.
        mainHandler.postDelayed({
            executor.execute {
                // The chain stops by itself when a newer watchdog starts, the epoch changes or the
                // transport is already marked down.
                if (token != connectionWatchdogToken || epoch != connectionEpoch || !transportConnected) {
                    return@execute
                }
                if (currentDeviceId != expectedState.id) return@execute
                // Compared by reference: a different BleDevice instance ends this chain even if it
                // describes the same ring.
                if (expectedDevice != null && currentDevice !== expectedDevice) return@execute
                val gattConnected = systemGattConnectedForCurrentDevice()
                val sdkConnected = sdkBleConnected()
                val nextFalseCount = nextRwConnectionWatchdogFalseCount(
                    gattConnected = gattConnected,
                    sdkConnected = sdkConnected,
                    falseCount = falseCount,
                )
                // Logged when exactly one of the two probes reports false; a null result is not
                // counted as false here.
                if ((gattConnected == false) xor (sdkConnected == false)) {
                    emitDebugLog(
                        "rw_connection_watchdog_probe_mismatch",
                        mapOf(
                            "id" to expectedState.id,
                            "epoch" to epoch,
                            "gattConnected" to gattConnected,
                            "sdkConnected" to sdkConnected,
                            "falseCount" to nextFalseCount,
                        ),
                    )
                }
                // Checks repeat every 2 s, and the link is declared lost only once the count
                // returned by nextRwConnectionWatchdogFalseCount reaches 3.
                if (nextFalseCount >= RW_CONNECTION_WATCHDOG_FALSE_LIMIT) {
                    emitDebugLog(
                        "rw_connection_watchdog_disconnected",
                        mapOf(
                            "id" to expectedState.id,
                            "epoch" to epoch,
                            "gattConnected" to gattConnected,
                            "sdkConnected" to sdkConnected,
                            "falseCount" to nextFalseCount,
                        ),
                    )
                    invalidateConnectedState(expectedState, "gatt_watchdog_disconnected")
                    return@execute
                }
                scheduleConnectionWatchdog(
                    token = token,
                    expectedState = expectedState,
                    expectedDevice = expectedDevice,
                    epoch = epoch,
                    falseCount = nextFalseCount,
                )
            }
        }, RW_CONNECTION_WATCHDOG_INTERVAL_MS)
    }

    private fun invalidateConnectedState(
        state: RwDeviceState?,
        reason: String,
        scheduleFastReconnect: Boolean = true,
    ) {
        // While a sync is running and not already waiting for a reconnect, the failure is handed
        // to the sync state machine, and none of the teardown below runs.
        if (sy02SyncState.isActive && !sy02SyncState.isWaitingForReconnect) {
            sy02SessionLogger.record(
                "sync_link_failed",
                mapOf("session" to syncSessionId, "reason" to reason),
            )
            val action = sy02SyncState.linkFailed(reason)
            handleSy02SyncAction(action, activeSyncCallback ?: this)
            return
        }
        val id = state?.id ?: currentDeviceId ?: ""
        val name = state?.name ?: currentDevice?.bleName ?: "SY02"
        val lastDevice = currentDevice
        // Uses the address hint unless it is blank, then the last device's MAC, then the id.
        val address = state?.addressHint?.takeIf { it.isNotBlank() } ?: lastDevice?.bleMac ?: id
        // Captured before the session reset below, because the reconnect policy depends on whether
        // the protocol was ready when the link dropped.
        val protocolReadyBeforeDrop = postConnectReady
        val handshakeFailure = RwDirectReconnectPolicy.isHandshakeFailure(protocolReadyBeforeDrop)
        // Each token bump makes pending watchdog, ready-gate and battery callbacks from this
        // connection see a mismatch and do nothing.
        connectionWatchdogToken += 1
        connectInFlight = false
        resetPendingAutoConnect()
        resetPostConnectSessionState()
        postConnectReadyToken += 1
        // The three battery fields are changed together under the lock so a battery request never
        // sees a partial reset.
        synchronized(batteryRequestLock) {
            batteryRequestToken += 1
            batteryRequestInFlight = false
            batteryRetryAttempt = 0
        }
        state?.apply {
            connected = false
            busy = false
            status = "disconnected"
        }
        emitRealtimeStoppedForActive(reason)
        finishHistorySyncFailedIfActive(syncSessionId, reason)
        state?.let {
            emitDeviceState(it)
            refreshResidentNotification(it, "disconnected")
        }
        if (id.isNotBlank()) {
            updateUiStatus(
                id = id,
                connected = false,
                status = "disconnected",
                busy = false,
            )
        }
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "disconnected",
                "vendor" to "rw",
                "source" to "rw",
                "reason" to reason,
            ),
        )
        lastLinkFailureAtMs = System.currentTimeMillis()
        lastLinkFailureReason = reason
        disconnectWithReason(reason, id)
        // No fast reconnect is scheduled while a maintenance operation is named, or when the
        // caller passes scheduleFastReconnect=false.
        if (maintenanceOperationName == null && scheduleFastReconnect && RwDirectReconnectPolicy.shouldScheduleFastReconnect(
            reason,
            protocolReadyBeforeDrop,
            handshakeFailure,
        )
        ) {
            resetVerifiedDirectBudget("stable_drop_fast_reconnect")
            // The reconnect runs only if no newer connection epoch has started during the 800 ms
            // delay.
            val targetEpoch = connectionEpoch
            mainHandler.postDelayed({
                executor.execute {
                    if (targetEpoch != connectionEpoch || connectInFlight) return@execute
                    // Skipped if something else already reconnected this id, or if the active
                    // target no longer matches this id and address.
                    if (devices[id]?.connected == true) return@execute
                    if (!matchesActiveRwTarget(id, address)) return@execute
                    emitDebugLog(
                        "rw_fast_reconnect_start",
                        mapOf(
                            "id" to id,
                            "reason" to reason,
                            "epoch" to targetEpoch,
                        ),
                    )
                    // The MAC falls back to the resolved address and the device id to an empty
                    // string when no device was known.
                    connect(
                        id = id,
                        name = name,
                        addressHint = address,
                        userInitiated = false,
                        bleMac = lastDevice?.bleMac ?: address,
                        bleDeviceId = lastDevice?.bleDeviceId ?: "",
                        rawDataFlag = lastDevice?.rawDataFlag ?: "",
                        allowVerifiedDirectConnect = true,
                    )
                }
            }, 800L)
        } else if (scheduleFastReconnect) {
            emitDebugLog(
                "rw_fast_reconnect_skipped_handshake_failure",
                mapOf(
                    "id" to id,
                    "reason" to reason,
                    "protocolReadyBeforeDrop" to protocolReadyBeforeDrop,
                    "handshakeFailure" to handshakeFailure,
                ),
            )
        }
    }

    override fun onRingConnectFailed(device: BleDevice?, reason: RingBleError) {
        // The epoch is read when the callback arrives, so the failure is processed as belonging to
        // the current attempt.
        handleRingConnectFailed(connectionEpoch, device, reason)
    }

    private fun handleRingConnectFailed(
        epoch: Long,
        device: BleDevice?,
        bleError: RingBleError,
        confirmedStableFailure: Boolean = false,
    ) {
        // Callbacks from an earlier connection attempt carry an old epoch and must not touch the
        // current device state.
        if (epoch != connectionEpoch) {
            emitDebugLog(
                "rw_connect_failed_callback_ignored_old_epoch",
                mapOf(
                    "callbackEpoch" to epoch,
                    "currentEpoch" to connectionEpoch,
                ),
            )
            return
        }
        recordSy02NativeBleEvidence(
            name = "RingConnectBleCallback.onRingConnectFailed",
            extra = mapOf(
                "BleDevice.bleName" to (device?.bleName ?: ""),
                "BleDevice.bleMac" to (device?.bleMac ?: ""),
                "BleDevice.bleDeviceId" to (device?.bleDeviceId ?: ""),
                "BleDevice.rawDataFlag" to (device?.rawDataFlag ?: ""),
                "RingBleError.toString" to bleError.toString(),
            ),
        )
        val fallbackId = device?.bleMac?.takeIf { it.isNotBlank() }
        // The tracked device id wins over the callback's MAC. The MAC is used only when no
        // non-blank current id exists.
        val id = currentDeviceId?.takeIf { it.isNotBlank() } ?: fallbackId
        if (!callbackDeviceMatchesActiveTarget(device) || !matchesActiveRwTarget(id, device?.bleMac, device)) {
            emitDebugLog(
                "rw_connect_failed_callback_ignored",
                mapOf(
                    "reason" to "active_target_mismatch",
                    "id" to (id ?: ""),
                    "deviceMac" to (device?.bleMac ?: ""),
                    "deviceId" to (device?.bleDeviceId ?: ""),
                    "rawDataFlag" to (device?.rawDataFlag ?: ""),
                    "error" to bleError.toString(),
                    "activeKeys" to activeRwTargetKeys().joinToString(","),
                ),
            )
            return
        }
        val state = id?.let { devices[it] }
        // A failure reported while the device is connected and both the transport and post-connect
        // flags are set is not trusted right away. It is deferred until two later link samples
        // confirm it. A confirmed re-entry bypasses this branch.
        if (!confirmedStableFailure && state?.connected == true && postConnectReady && transportConnected) {
            scheduleStableFailureConfirmation(epoch, device, bleError, id)
            return
        }
        // During a sync reconnect, the failure is handed to the sync state machine and the
        // transport is dropped. Fresh-scan recovery is not attempted on this path.
        if (sy02SyncState.isWaitingForReconnect) {
            connectInFlight = false
            id?.let { devices[it] }?.apply {
                connected = false
                busy = false
                status = "failed"
            }
            handleSy02SyncAction(
                sy02SyncState.reconnectFailed("sync_reconnect_failed_$bleError"),
                activeSyncCallback ?: this
            )
            disconnectWithReason("sync_reconnect_callback_failed", id ?: "")
            return
        }
        connectInFlight = false
        resetPendingAutoConnect()
        id?.let {
            val previousState = devices[it]
            // A failure that arrives after the device was already marked disconnected is dropped,
            // so the UI is not flipped to "failed".
            if (previousState?.status == "disconnected" && !connectInFlight) {
                emitDebugLog(
                    "rw_connect_failed_after_disconnect_ignored",
                    mapOf("id" to it, "reason" to bleError.toString()),
                )
                return
            }
            val wasConnected = previousState?.connected == true
            val protocolReady = postConnectReady
            val fakeTransportSuccess = RwDirectReconnectPolicy.isFakeTransportSuccess(
                protocolReady,
                lastTransportConnectedAtMs,
                System.currentTimeMillis(),
            )
            val handshakeFailure = RwDirectReconnectPolicy.isHandshakeFailure(protocolReady) || fakeTransportSuccess
            // A live session lost after a completed handshake only invalidates the connected
            // state. It does not start scan recovery.
            if (wasConnected && !handshakeFailure) {
                previousState?.let { invalidateConnectedState(it, "connection_failed") }
                emitDebugLog(
                    "rw_connect_failed",
                    mapOf(
                        "id" to it,
                        "reason" to bleError.toString(),
                        "wasConnected" to true,
                        "handshakeFailure" to handshakeFailure,
                        "protocolReady" to protocolReady,
                        "deviceMac" to (device?.bleMac ?: ""),
                        "deviceId" to (device?.bleDeviceId ?: ""),
                        "rawDataFlag" to (device?.rawDataFlag ?: ""),
                        "currentDeviceId" to (currentDeviceId ?: ""),
                    ),
                )
                return
            }
            // A handshake failure, or a transport "success" judged fake by the policy, is logged
            // and falls through to fresh-scan recovery below.
            if (wasConnected && handshakeFailure) {
                emitDebugLog(
                    "rw_connect_failed_handshake_to_scan",
                    mapOf(
                        "id" to it,
                        "reason" to bleError.toString(),
                        "fakeTransportSuccess" to fakeTransportSuccess,
                        "protocolReady" to protocolReady,
                        "elapsedSinceTransportMs" to if (lastTransportConnectedAtMs > 0L) {
                            // -1 means no transport connection time was recorded.
                            System.currentTimeMillis() - lastTransportConnectedAtMs
                        } else {
                            -1L
                        },
                        "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
                    ),
                )
            }
            val recoveryName = previousState?.name ?: device?.bleName ?: "SY02"
            val recoveryAddressHint = previousState?.addressHint ?: device?.bleMac ?: it
            // If fresh-scan recovery cannot be scheduled, the failure becomes terminal.
            // Auto-connect is held, the state goes to "failed", any active history sync is failed,
            // and the UI is notified.
            if (!scheduleFreshScanRecovery(
                    it,
                    recoveryName,
                    recoveryAddressHint,
                    device,
                    "sdk_$bleError",
                    disconnectCurrentTransport = true,
                )
            ) {
                holdAutomaticConnectAfterTerminalFailure(it, recoveryAddressHint, device)
                previousState?.apply {
                    connected = false
                    busy = false
                    status = "failed"
                }
                finishHistorySyncFailedIfActive(syncSessionId, "connection_failed")
                updateUiStatus(it, false, "failed", false)
                previousState?.let { state -> emitDeviceState(state) }
                sendEvent("connection", mapOf(
                    "id" to it,
                    "state" to "failed",
                    "name" to (previousState?.name ?: device?.bleName ?: "SY02"),
                    "vendor" to "rw",
                    "source" to "rw",
                    "addressHint" to (previousState?.addressHint ?: device?.bleMac ?: it),
                    "reason" to bleError.toString(),
                    "wasConnected" to false,
                ))
                emitDebugLog(
                    "rw_connect_failed",
                    mapOf(
                        "id" to it,
                        "reason" to bleError.toString(),
                        "wasConnected" to false,
                        "deviceMac" to (device?.bleMac ?: ""),
                        "deviceId" to (device?.bleDeviceId ?: ""),
                        "rawDataFlag" to (device?.rawDataFlag ?: ""),
                        "currentDeviceId" to (currentDeviceId ?: ""),
                    ),
                )
                // The transport is disconnected before a retry is scheduled, so the retry starts
                // from a clean link.
                disconnectWithReason("connect_callback_failed", it)
                scheduleRemoteMeasurementConnectRetry(
                    id = it,
                    name = previousState?.name ?: device?.bleName ?: "SY02",
                    addressHint = previousState?.addressHint ?: device?.bleMac ?: it,
                    device = device,
                )
            }
        }
    }

    private fun scheduleStableFailureConfirmation(
        epoch: Long,
        device: BleDevice?,
        bleError: RingBleError,
        id: String?,
    ) {
        // Bumping the token makes any earlier pending confirmation stale, so only the most recent
        // failure callback can reach a verdict.
        val token = ++stableFailureConfirmationToken
        val baseData = mapOf(
            "reason" to bleError.toString(),
            "epoch" to epoch,
            "protocolReady" to postConnectReady,
            "BleDevice.bleMac" to (device?.bleMac ?: ""),
        )
        recordSy02NativeBleEvidence("stable_connection_failure_pending", baseData)
        // The link is sampled twice, first after 250 ms and again 350 ms later (600 ms in all).
        // The delay runs on the main looper, and each check hops back onto the single-thread
        // executor so it is ordered with the other state changes.
        mainHandler.postDelayed({
            executor.execute {
                if (!isStableFailureConfirmationCurrent(token, epoch, id, device)) return@execute
                val firstGatt = systemGattConnectedForCurrentDevice()
                val firstSdk = sdkBleConnected()
                mainHandler.postDelayed({
                    executor.execute {
                        if (!isStableFailureConfirmationCurrent(token, epoch, id, device)) return@execute
                        val secondGatt = systemGattConnectedForCurrentDevice()
                        val secondSdk = sdkBleConnected()
                        val confirmed = RwDirectReconnectPolicy.isStableDisconnectConfirmed(
                            firstGatt,
                            firstSdk,
                            secondGatt,
                            secondSdk,
                        )
                        val result = baseData + mapOf(
                            "firstGattConnected" to firstGatt,
                            "firstSdkConnected" to firstSdk,
                            "secondGattConnected" to secondGatt,
                            "secondSdkConnected" to secondSdk,
                            "result" to if (confirmed) "confirmed_disconnected" else "ignored_live_link",
                        )
                        recordSy02NativeBleEvidence(
                            if (confirmed) "stable_connection_failure_confirmed"
                            else "stable_connection_failure_ignored",
                            result,
                        )
                        emitDebugLog(
                            if (confirmed) "rw_stable_failure_confirmed" else "rw_stable_failure_callback_ignored",
                            result,
                        )
                        if (confirmed) {
                            // Re-entering with confirmedStableFailure = true skips the deferral
                            // branch, so a confirmed failure is handled once and is not deferred
                            // again.
                            handleRingConnectFailed(epoch, device, bleError, confirmedStableFailure = true)
                        }
                    }
                }, RW_STABLE_FAILURE_SECOND_SAMPLE_DELAY_MS)
            }
        }, RW_STABLE_FAILURE_FIRST_SAMPLE_DELAY_MS)
    }

    /**
     * A confirmation stays valid only while no newer failure was scheduled, the epoch is
     * unchanged, the link is still fully up, and the device still matches the active target.
     */
    private fun isStableFailureConfirmationCurrent(
        token: Int,
        epoch: Long,
        id: String?,
        device: BleDevice?,
    ): Boolean {
        if (token != stableFailureConfirmationToken || epoch != connectionEpoch) return false
        if (!postConnectReady || !transportConnected) return false
        val state = id?.let { devices[it] } ?: return false
        return state.connected &&
            matchesActiveRwTarget(id, device?.bleMac, device)
    }

    private fun scheduleRemoteMeasurementConnectRetry(
        id: String,
        name: String,
        addressHint: String,
        device: BleDevice?,
    ) {
        // Retries happen only inside the remote-measurement priority window. The same check is
        // repeated when the delay fires, because the window may close in between.
        if (System.currentTimeMillis() >= remoteMeasurementPriorityUntilMs) return
        val retry = remoteMeasurementConnectRetryCount
        // The counter indexes the delay table, so at most four retries run, after 2, 4, 7 and 10
        // s. This method only increments the counter and never resets it.
        if (retry < 0 || retry >= REMOTE_MEASUREMENT_CONNECT_RETRY_DELAYS_MS.size) return
        val delay = REMOTE_MEASUREMENT_CONNECT_RETRY_DELAYS_MS[retry]
        remoteMeasurementConnectRetryCount = retry + 1
        // The epoch is captured now, so a retry scheduled for an older connection attempt does
        // nothing.
        val epoch = connectionEpoch
        emitDebugLog(
            "rw_remote_measurement_connect_retry_scheduled",
            mapOf(
                "id" to id,
                "retry" to retry + 1,
                "delayMs" to delay,
            ),
        )
        mainHandler.postDelayed({
            executor.execute {
                if (System.currentTimeMillis() >= remoteMeasurementPriorityUntilMs) return@execute
                if (epoch != connectionEpoch) return@execute
                // The retry is skipped if another connect is already running, the device is
                // already connected, or the active target has changed.
                if (connectInFlight) return@execute
                val current = devices[id]
                if (current?.connected == true) return@execute
                if (!matchesActiveRwTarget(id, addressHint, device)) return@execute
                emitDebugLog(
                    "rw_remote_measurement_connect_retry_start",
                    mapOf(
                        "id" to id,
                        "retry" to retry + 1,
                    ),
                )
                // The address hint stands in for the MAC and device id when the callback supplied
                // no device.
                connect(
                    id,
                    name,
                    addressHint,
                    false,
                    device?.bleMac ?: addressHint,
                    device?.bleDeviceId ?: "",
                    device?.rawDataFlag ?: "",
                    true,
                )
            }
        }, delay)
    }

    override fun onRingDidFunctionMenu(device: BleDevice?, supportMenuBean: SupportMenuBean) {
        // The epoch is read at callback arrival and passed along with the callback data.
        handleRingDidFunctionMenu(connectionEpoch, device, supportMenuBean)

    }

    /**
     * Returns a map whose "disposition" is one of rejected, queued, already_fresh, joined or
     * started. "accepted" is false for rejected and already_fresh.
     */
    fun syncAllData(
        callback: HealthDataSyncCallback,
        allowRecentCompletion: Boolean = false,
    ): Map<String, Any?> {
        val now = System.currentTimeMillis()
        // While remote measurement priority holds, the request is rejected outright. No retry is
        // scheduled, so the caller must ask again.
        val remoteMeasurementPriorityActive =
            shouldDeferRwHistorySyncForRemoteMeasurement(
                now,
                remoteMeasurementPriorityUntilMs,
                activeRealtimeMeasurements.size,
            )
        if (remoteMeasurementPriorityActive) {
            emitDebugLog(
                "rw_sync_deferred_remote_measurement",
                mapOf(
                    "priorityRemainingMs" to (remoteMeasurementPriorityUntilMs - now).coerceAtLeast(0L),
                    "activeRealtime" to activeRealtimeMeasurements.toList(),
                ),
            )
            return mapOf(
                "accepted" to false,
                "disposition" to "rejected",
                "reason" to "remote_measurement_priority",
            )
        }
        if (!isRwOperationalReady()) {
            val state = connectedState()
            val reason = rwOperationalBlockReason(state)
            val waitingForProtocol = state != null && transportConnected && !postConnectReady
            if (state?.connected == true) {
                state.status = if (postConnectReady) "connected" else "connecting"
                state.busy = !postConnectReady || connectInFlight
                emitDeviceState(state)
            } else if (waitingForProtocol) {
                applyRwWaitingForProtocolUi(state!!)
            }
            // Retry with a growing delay while the link finishes its post-connect setup.
            if (
                (state?.connected == true || waitingForProtocol) &&
                pendingSyncRetryCount < MAX_SYNC_RETRIES
            ) {
                pendingSyncRetryCount += 1
                // Linear backoff: retries 1 to 6 wait 1500, 3000, 4500, 6000, 7500 and 9000 ms.
                // The 9000 cap first binds at retry 6.
                val delayMs = (pendingSyncRetryCount * 1500L).coerceAtMost(9000L)
                emitDebugLog(
                    "rw_sync_deferred_retry_scheduled",
                    mapOf(
                        "retry" to pendingSyncRetryCount,
                        "delayMs" to delayMs,
                        "ready" to postConnectReady,
                        "reason" to reason,
                        "connectInFlight" to connectInFlight,
                        "waitingForProtocol" to waitingForProtocol,
                    ),
                )
                mainHandler.postDelayed(
                    {
                        // The delay runs on the main looper, but the sync itself is re-entered on
                        // executor.
                        executor.execute {
                            // state is non-null here because scheduling required it to be
                            // connected or waiting for protocol. The retry is dropped if the link
                            // dropped or moved to another device meanwhile.
                            if (state!!.connected || transportConnected && currentDeviceId == state.id) {
                                syncAllData(callback, allowRecentCompletion)
                            }
                        }
                    },
                    delayMs,
                )
            } else if (state?.connected == true || waitingForProtocol) {
                // Retries are used up. A new session id makes work captured under the old id fail
                // isCurrentSy02SyncAttempt. Clearing the flag lets this failure be sent as the
                // terminal event.
                syncSessionId += 1
                syncTerminalSent = false
                // A plain not_ready becomes not_ready_timeout only here, where the retry budget
                // ran out while still connected or waiting.
                finishHistorySyncFailedIfActive(
                    syncSessionId,
                    if (reason == "not_ready") "not_ready_timeout" else reason,
                )
            } else {
                syncSessionId += 1
                syncTerminalSent = false
                finishHistorySyncFailedIfActive(syncSessionId, reason)
            }
            emitDebugLog(
                "rw_sync_deferred_not_ready",
                mapOf(
                    "ready" to postConnectReady,
                    "connectInFlight" to connectInFlight,
                    "connected" to (state?.connected == true),
                    "reason" to reason,
                    "retry" to pendingSyncRetryCount,
                ),
            )
            val accepted =
                (state?.connected == true || waitingForProtocol) &&
                    pendingSyncRetryCount in 1..MAX_SYNC_RETRIES
            return mapOf(
                "accepted" to accepted,
                "disposition" to if (accepted) "queued" else "rejected",
                "reason" to reason,
                "retry" to pendingSyncRetryCount,
            )
        }
        // The retry budget is reset only once the link is ready. Until then, calls after
        // exhaustion fail at once without scheduling.
        pendingSyncRetryCount = 0
        val nowForCompletionCheck = System.currentTimeMillis()
        // Skips only when the caller opts in and the last session reached 100 and ended under 12 s
        // ago. Ended 5000 ms ago is skipped; ended 12000 ms ago runs again.
        if (
            allowRecentCompletion &&
            syncTerminalSent &&
            syncProgress >= 100 &&
            nowForCompletionCheck - lastSyncFinishedAtMs < 12_000L
        ) {
            emitDebugLog(
                "rw_sync_skip_recent_done",
                mapOf("lastFinishedAgeMs" to nowForCompletionCheck - lastSyncFinishedAtMs),
            )
            return mapOf(
                "accepted" to false,
                "disposition" to "already_fresh",
                "reason" to "recently_completed",
            )
        }
        // Ignore means a sync is already in flight. The caller joins it, and its callback is not
        // stored, because this returns before activeSyncCallback is set.
        val stateMachineAction = sy02SyncState.requestSync()
        if (stateMachineAction == Sy02SyncAction.Ignore) {
            emitDebugLog(
                "rw_sync_skip_in_flight",
                mapOf("session" to syncSessionId, "progress" to syncProgress),
            )
            return mapOf(
                "accepted" to true,
                "disposition" to "joined",
                "session" to syncSessionId,
            )
        }
        // The session id must be bumped before the timeout is armed, so the timeout captures the
        // new id.
        syncSessionId += 1
        val sessionId = syncSessionId
        syncTerminalSent = false
        rwHistoryBulkSyncActive = true
        resetRwSyncBatchStats()
        rwSyncCoreCallbacksSeen.clear()
        rwSyncLastCoreCallbackAtMs = 0L
        lastSyncStartedAtMs = nowForCompletionCheck
        syncProgress = 0
        lastSyncProgressEventAtMs = 0L
        lastSyncProgressEventValue = -1
        armSy02SyncSessionTimeout(sessionId)
        val currentState = connectedState()
        if (currentState != null) {
            currentState.status = "syncing"
            currentState.busy = true
            emitDeviceState(currentState)
        }
        sendEvent("history_sync", currentSyncDevicePayload() + mapOf("state" to "started"))
        emitHistorySyncProgress(0)
        // This must be set before handling the action, since startSy02SyncAttempt takes it as the
        // previous owner to unregister.
        activeSyncCallback = callback
        handleSy02SyncAction(stateMachineAction, callback)
        return mapOf(
            "accepted" to true,
            "disposition" to "started",
            "session" to sessionId,
        )
    }

    private fun handleSy02SyncAction(
        action: Sy02SyncAction,
        callback: HealthDataSyncCallback,
    ) {
        when (action) {
            Sy02SyncAction.Ignore -> Unit
            is Sy02SyncAction.StartSync -> startSy02SyncAttempt(callback, action.attempt)
            is Sy02SyncAction.Reconnect -> reconnectForSy02Sync(action.reason)
            Sy02SyncAction.Complete -> finishHistorySyncIfActive(syncSessionId)
            is Sy02SyncAction.Fail -> finishHistorySyncFailedIfActive(syncSessionId, action.reason)
        }
    }

    private fun startSy02SyncAttempt(
        callback: HealthDataSyncCallback,
        attempt: Int,
    ) {
        val session = syncSessionId
        // There is no attempt without a live session that is still bulk-syncing and has not yet
        // sent its terminal event.
        if (session <= 0 || syncTerminalSent || !rwHistoryBulkSyncActive) return
        sy02SyncRecoveryReconnect = false
        rwSyncCoreCallbacksSeen.clear()
        rwSyncLastCoreCallbackAtMs = 0L
        resetRwSyncBatchStats()
        // Each attempt gets its own token. The SDK call, the failure path and the timeout all
        // compare it, so events from a superseded attempt are dropped.
        sy02SyncAttemptToken += 1
        val token = sy02SyncAttemptToken
        val attemptCallback = Sy02AttemptSyncCallback(session, token)
        val previousCallback = activeSyncCallback
        activeSyncCallback = attemptCallback
        sy02SessionLogger.record(
            "sync_attempt_start",
            mapOf(
                "session" to session,
                "attempt" to attempt,
                "expectedCallbacks" to expectedRwSyncCoreCallbacks().toList().sorted(),
            ),
        )
        emitDebugLog(
            "rw_sync_all_start",
            mapOf("session" to session, "attempt" to attempt),
        )
        Log.i(TAG, "sync_sdk_call_queued session=$session attempt=$attempt")
        syncSdkExecutor.execute {
            // This is checked again on the SDK executor, because the session or attempt may have
            // moved on while this task was queued.
            if (
                !isCurrentSy02SyncAttempt(
                    session,
                    syncSessionId,
                    token,
                    sy02SyncAttemptToken,
                    rwHistoryBulkSyncActive,
                    syncTerminalSent,
                )
            ) {
                return@execute
            }
            // The previous owner's callback is removed before the new one is registered, so only
            // one attempt receives SDK data. A failed removal does not block the new attempt.
            previousCallback?.let {
                try {
                    DHBleSdk.removeHealthDataCallBack(it)
                } catch (_: Throwable) {
                    // Best-effort cleanup of an older attempt owner only.
                }
            }
            try {
                sy02SyncAttemptStartedAtMs = System.currentTimeMillis()
                sy02SyncAttemptProgressAtMs = 0L
                syncSdkInvocationToken = token
                syncSdkInvocationActive = true
                // The timeout is armed before the SDK call, so an attempt still fails if
                // syncAllHealthData never returns or never calls back.
                armSy02SyncAttemptTimeout(session, attempt, token, attemptCallback)
                Log.i(TAG, "sync_sdk_call_start session=$session attempt=$attempt")
                DHBleSdk.syncAllHealthData(attemptCallback)
                Log.i(TAG, "sync_sdk_call_return session=$session attempt=$attempt")
            } catch (error: Throwable) {
                Log.e(
                    TAG,
                    "sync_sdk_call_failed session=$session attempt=$attempt error=${
                        error.message ?: error.javaClass.simpleName
                    }",
                    error,
                )
                // Start failures go back to executor and feed the state machine only if this
                // attempt is still current.
                executor.execute {
                    if (
                        !isCurrentSy02SyncAttempt(
                            session,
                            syncSessionId,
                            token,
                            sy02SyncAttemptToken,
                            rwHistoryBulkSyncActive,
                            syncTerminalSent,
                        )
                    ) {
                        return@execute
                    }
                    emitDebugLog(
                        "rw_sync_all_failed",
                        mapOf(
                            "session" to session,
                            "attempt" to attempt,
                            "error" to (error.message ?: error.javaClass.simpleName),
                        ),
                    )
                    handleSy02SyncAction(
                        sy02SyncState.syncFailed("sync_start_failed"),
                        attemptCallback,
                    )
                }
            } finally {
                // Only the attempt that still owns the invocation token clears the active flag. A
                // newer attempt's flag is left alone.
                if (syncSdkInvocationToken == token) {
                    syncSdkInvocationActive = false
                }
            }
        }
    }

    private fun armSy02SyncAttemptTimeout(
        session: Int,
        attempt: Int,
        attemptToken: Int,
        callback: HealthDataSyncCallback,
    ) {
        // Fires 12 s after the attempt starts; the check runs on executor, where a stuck SDK call
        // of this attempt is told apart from a slow sync.
        mainHandler.postDelayed(
            { dispatchSy02SyncAttemptTimeout(session, attemptToken, attempt, callback) },
            RW_SYNC_TERMINAL_TIMEOUT_MS,
        )
    }

    private fun handleRingDidFunctionMenu(epoch: Long, bleDevice: BleDevice?, supportMenuBean: SupportMenuBean) {
        // Callbacks from an earlier connection epoch are ignored before anything is recorded.
        if (epoch != connectionEpoch) {
            emitDebugLog(
                "rw_function_menu_ignored_old_epoch",
                mapOf("callbackEpoch" to epoch, "currentEpoch" to connectionEpoch),
            )
            return
        }
        recordSy02NativeBleEvidence(
            "RingConnectBleCallback.onRingDidFunctionMenu",
            mapOf(
                "BleDevice.bleName" to (bleDevice?.bleName ?: ""),
                "BleDevice.bleMac" to (bleDevice?.bleMac ?: ""),
                "SupportMenuBean.isHr" to supportMenuBean.isHr,
                "SupportMenuBean.isBloodOxy" to supportMenuBean.isBloodOxy,
                "SupportMenuBean.isBloodPress" to supportMenuBean.isBloodPress,
                "SupportMenuBean.isHrv" to supportMenuBean.isHrv,
            ),
        )
        if (!callbackDeviceMatchesActiveTarget(bleDevice)) {
            emitDebugLog(
                "rw_function_menu_rejected",
                mapOf(
                    "reason" to "active_target_mismatch",
                    "deviceMac" to (bleDevice?.bleMac ?: ""),
                    "deviceId" to (bleDevice?.bleDeviceId ?: ""),
                    "rawDataFlag" to (bleDevice?.rawDataFlag ?: ""),
                    "activeKeys" to activeRwTargetKeys().joinToString(","),
                ),
            )
            return
        }
        // The menu is stored and marked seen even if the transport check below rejects it. Only
        // the ready transition and the capabilities event wait for that check.
        supportMenu = supportMenuBean
        postConnectFunctionMenuSeen = true

        var activeState = connectedState()
        // The menu can arrive while the transport-connected callback is still missing; treat it as connected.
        if (!transportConnected && connectInFlight) {
            emitDebugLog(
                "rw_function_menu_recovers_missing_transport_callback",
                mapOf("id" to (currentDeviceId ?: bleDevice?.bleMac.orEmpty()), "epoch" to epoch),
            )
            handleRingConnected(epoch, bleDevice ?: currentDevice)
            // State is re-read because handleRingConnected may have changed it.
            activeState = connectedState()
        }
        // The link counts as ready only when the app flag, the system GATT and the SDK all report
        // connected for the active target.
        if (
            !transportConnected ||
            activeState == null ||
            !matchesActiveRwTarget(activeState.id, activeState.addressHint) ||
            systemGattConnectedForCurrentDevice() != true ||
            sdkBleConnected() != true
        ) {
            emitDebugLog(
                "rw_function_menu_rejected_transport_not_ready",
                mapOf(
                    "epoch" to epoch,
                    "id" to (activeState?.id ?: currentDeviceId ?: ""),
                    "transportConnected" to transportConnected,
                    "systemGattConnected" to systemGattConnectedForCurrentDevice(),
                    "sdkConnected" to sdkBleConnected(),
                ),
            )
            return
        }
        completePostConnectReadyIfNeeded(postConnectReadyToken, "function_menu", epoch)

        // Capabilities are sent only when the callback carries a MAC. Temperature is always
        // reported as false.
        bleDevice?.bleMac?.let { mac ->
            sendEvent(
                "device_capabilities",
                mapOf(
                    "id" to mac,
                    "hr" to supportMenuBean.isHr,
                    "spo2" to supportMenuBean.isBloodOxy,
                    "bp" to supportMenuBean.isBloodPress,
                    "temperature" to false,
                    "hrv" to supportMenuBean.isHrv,
                    "bloodSugar" to supportMenuBean.isBloodSugar,
                    "muslimCount" to supportMenuBean.isMuslimCountData,
                    "ppg" to supportMenuBean.isSupportPPGMonitoring,
                ),
            )
        }
    }

    private fun dispatchSy02SyncAttemptTimeout(attemptId: Int, expectedToken: Int, attemptNumber: Int, callback: HealthDataSyncCallback) {
        executor.execute {
            checkSy02SyncAttemptTimeout(attemptId, expectedToken, attemptNumber, callback)
        }
    }

    private fun checkSy02SyncAttemptTimeout(attemptId: Int, expectedToken: Int, attemptNumber: Int, callback: HealthDataSyncCallback) {
        // Every check below is a no-op unless session and attempt token still match and no
        // terminal event was sent. Finish, error, reconnect and session end all bump the token, so
        // a timer left over from an earlier attempt is ignored.
        if (attemptId == syncSessionId && expectedToken == sy02SyncAttemptToken && !syncTerminalSent) {
            // The SDK call for this same attempt never returned, so this is treated as a stuck
            // call rather than a slow sync. The lane is replaced and the action is reported as a
            // link failure, not a sync failure.
            if (syncSdkInvocationActive && syncSdkInvocationToken == expectedToken) {
                sy02SessionLogger.record("sync_sdk_call_blocked", mapOf("session" to attemptId, "attempt" to attemptNumber))
                quarantineSyncSdkExecutor(attemptId, attemptNumber, expectedToken)
                handleSy02SyncAction(sy02SyncState.linkFailed("sync_sdk_call_blocked"), callback)
                return
            }
            sy02SessionLogger.record(
                "sync_attempt_timeout",
                mapOf("session" to attemptId, "attempt" to attemptNumber, "progress" to syncProgress, "seenCallbacks" to rwSyncCoreCallbacksSeen.toList().sorted())
            )
            handleSy02SyncAction(sy02SyncState.syncFailed("sync_terminal_timeout"), callback)
        }
    }

    private fun quarantineSyncSdkExecutor(attemptId: Int, attemptNumber: Int, expectedToken: Int) {
        // The new executor is assigned before the old one is shut down, so work submitted
        // meanwhile lands on a live lane instead of being rejected by a shut-down executor.
        val stuck = syncSdkExecutor
        syncSdkExecutor = Executors.newSingleThreadExecutor()
        syncSdkInvocationActive = false
        // shutdownNow only interrupts the stuck thread and does not wait for it; the old lane is
        // abandoned either way.
        stuck.shutdownNow()
        emitDebugLog("rw_sync_sdk_lane_quarantined", mapOf("session" to attemptId, "attempt" to attemptNumber, "attemptToken" to expectedToken))
    }

    /**
     * This is a 55 s limit on the whole session, separate from per-attempt timeouts. It is posted
     * on the main handler but checked on the executor, the same place the other session
     * transitions run.
     */
    private fun armSy02SyncSessionTimeout(sessionId: Int) {
        mainHandler.postDelayed({
            dispatchSy02SyncSessionTimeout(sessionId)
        }, RW_SYNC_SESSION_TIMEOUT_MS)
    }

    private fun dispatchSy02SyncSessionTimeout(sessionId: Int) {
        executor.execute { checkSy02SyncSessionTimeout(sessionId) }
    }

    private fun checkSy02SyncSessionTimeout(sessionId: Int) {
        if (sessionId == syncSessionId && !syncTerminalSent && rwHistoryBulkSyncActive) {
            sy02SessionLogger.record("sync_session_timeout", mapOf("session" to sessionId, "progress" to syncProgress))
            finishHistorySyncFailedIfActive(sessionId, "sync_session_timeout")
        }
    }

    private fun reconnectForSy02Sync(reason: String) {
        val callback = activeSyncCallback ?: this

        val target = connectedState()
        val storedDevice = currentDevice
        if (target == null) {
            handleSy02SyncAction(sy02SyncState.reconnectFailed("sync_reconnect_missing_target"), callback)
            return
        }

        val id = target.id
        val session = syncSessionId
        val talkBandName = target.name
        // Uses the address hint if it is not blank, else the stored device MAC, else the device
        // id.
        val address = target.addressHint.ifBlank { storedDevice?.bleMac ?: id }
        // Bumping the attempt token makes pending timeouts and finish or error workers from the
        // dropped link stale. The two tokens after it do the same for post-connect and watchdog
        // work.
        sy02SyncRecoveryReconnect = true
        sy02SyncAttemptToken += 1
        resetPostConnectSessionState()
        postConnectReadyToken += 1
        connectionWatchdogToken += 1
        connectInFlight = false
        target.connected = false
        target.busy = true
        target.status = "syncing"
        emitDeviceState(target)
        sendEvent(
            "history_sync",
            currentSyncDevicePayload() + mapOf("state" to "recovering", "reason" to reason, "busy" to true)
        )
        sy02SessionLogger.record("sync_reconnect_start", mapOf("session" to syncSessionId, "reason" to reason, "address" to address))

        // Unhooked before disconnecting so late callbacks from the old link do not reach it. A
        // failure to remove is ignored.
        runCatching { DHBleSdk.removeHealthDataCallBack(callback) }
        disconnectWithReason("sync_recovery_$reason", id)
        mainHandler.postDelayed({
            // The reconnect runs 800 ms later only if the same session is still open and the state
            // machine is still waiting for a reconnect. Otherwise it is dropped.
            if (session != syncSessionId || syncTerminalSent || !sy02SyncState.isWaitingForReconnect) return@postDelayed
            connect(
                id,
                talkBandName,
                address,
                false,
                storedDevice?.bleMac ?: address,
                storedDevice?.bleDeviceId.orEmpty(),
                storedDevice?.rawDataFlag.orEmpty(),
                true
            )
        }, SY02_RECOVERY_RECONNECT_DELAY_MS)
    }

    private fun finishHistorySyncIfActive(session: Int) {
        // Idempotent per session: the first finish wins. The terminal flag is set before any other
        // step so concurrent timeout, error or finish paths back off.
        if (session != this.syncSessionId || this.syncTerminalSent) return
        this.syncTerminalSent = true
        this.rwHistoryBulkSyncActive = false
        // Invalidates any attempt timer or finish/error worker still queued for this session.
        sy02SyncAttemptToken += 1
        sy02SyncRecoveryReconnect = false
        this.activeSyncCallback?.let { runCatching { DHBleSdk.removeHealthDataCallBack(it) } }
        activeSyncCallback = null
        sy02SyncState.cancel()
        syncSdkInvocationActive = false
        sy02SyncAttemptStartedAtMs = 0L
        sy02SyncAttemptProgressAtMs = 0L
        pendingSyncRetryCount = 0
        lastSyncFinishedAtMs = System.currentTimeMillis()
        // UI sync prompts are suppressed for 15 s after a finish.
        syncUiSuppressUntilMs = System.currentTimeMillis() + 15_000L

        // Progress is forced to 100 before the done events, whatever the SDK last reported.
        emitHistorySyncProgress(100)

        connectedState()?.let {
            it.status = "connected"
            it.busy = false
            emitDeviceState(it)
        }

        val batchStats = rwSyncBatchStatsMap()
        val donePayload = currentSyncDevicePayload() + mapOf(
            "state" to "done",
            "busy" to false,
            "batchStats" to batchStats
        )
        sendEvent("history_sync", donePayload)
        // The same payload goes out under both event names.
        sendEvent("history_sync_done", donePayload)
        emitDebugLog("rw_sync_done", mapOf("session" to session, "batchStats" to batchStats))
        sy02SessionLogger.freezeAfterSyncSuccess(
            mapOf(
                "session" to session,
                "expectedCallbacks" to expectedRwSyncCoreCallbacks().toList().sorted(),
                "seenCallbacks" to rwSyncCoreCallbacksSeen.toList().sorted()
            )
        )
        // The battery refresh runs 800 ms later and is skipped if the device has disconnected by
        // then. It does not re-check the session.
        mainHandler.postDelayed({ finishHistorySyncPostBatteryRefresh(session) }, 800L)
    }

    private fun finishHistorySyncPostBatteryRefresh(session: Int) {
        val target = connectedState() ?: return
        if (!target.connected) return
        emitDebugLog("rw_post_sync_battery_refresh", mapOf("session" to session))
        requestBatteryAsync()
    }

    override fun onSyncProgress(progress: Int) {
        // Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0.
        val safeProgress = progress.coerceIn(0, 100)
        sy02SyncAttemptProgressAtMs = System.currentTimeMillis()
        Log.i(TAG, "sync_sdk_progress session=$syncSessionId progress=$safeProgress")
        emitHistorySyncProgress(safeProgress)
    }

    override fun onSyncFinish() {
        val session = syncSessionId
        // The token is captured now and compared in the worker. If a timeout, reconnect or finish
        // bumps it in between, this finish is dropped.
        val attempt = sy02SyncAttemptToken
        Log.i(TAG, "sync_sdk_finish_callback session=$session active=$rwHistoryBulkSyncActive terminal=$syncTerminalSent")
        // Leave the SDK callback thread, settle briefly, then re-check the attempt on the main executor.
        if (!syncTerminalSent && rwHistoryBulkSyncActive && session == syncSessionId) {
            val callback = activeSyncCallback ?: this
            Log.i(TAG, "sync_sdk_finish_queued session=$session")
            // The 150 ms settle runs on the terminal executor so the main executor is not blocked.
            // If interrupted, the interrupt flag is restored and processing continues.
            syncTerminalExecutor.execute {
                Log.i(TAG, "sync_sdk_finish_worker_start session=$session thread=${Thread.currentThread().name}")
                try {
                    Thread.sleep(SY02_SYNC_FINISH_SETTLE_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                Log.i(
                    TAG,
                    "sync_sdk_finish_worker_settled session=$session active=$rwHistoryBulkSyncActive terminal=$syncTerminalSent currentSession=$syncSessionId"
                )
                executor.execute {
                    try {
                        if (!isCurrentSy02SyncAttempt(
                                session,
                                syncSessionId,
                                attempt,
                                sy02SyncAttemptToken,
                                rwHistoryBulkSyncActive,
                                syncTerminalSent
                            )
                        ) return@execute
                        // Bumped before evaluating, so a second finish or an error for the same
                        // attempt fails the current-attempt check.
                        sy02SyncAttemptToken += 1
                        val expectedSnapshot = expectedRwSyncCoreCallbacks()
                        val seenCallbacks = rwSyncCoreCallbacksSeen.toSet()
                        val callbacksComplete = shouldAcceptSy02SyncFinish(syncProgress, expectedSnapshot, seenCallbacks)
                        // Only logged; the state machine sees callbacksComplete alone.
                        val emptyBatchAccepted = callbacksComplete && seenCallbacks.isEmpty()
                        Log.i(
                            TAG,
                            "sync_sdk_finish_result session=$session callbacksComplete=$callbacksComplete emptyBatchAccepted=$emptyBatchAccepted expectedCallbacks=${expectedSnapshot.toList().sorted()} seenCallbacks=${seenCallbacks.toList().sorted()}"
                        )
                        sy02SessionLogger.record(
                            "sync_sdk_finish",
                            mapOf(
                                "session" to session,
                                "callbacksComplete" to callbacksComplete,
                                "emptyBatchAccepted" to (callbacksComplete && seenCallbacks.isEmpty()),
                                "expectedCallbacks" to expectedSnapshot.toList().sorted(),
                                "seenCallbacks" to seenCallbacks.toList().sorted()
                            )
                        )
                        val action = sy02SyncState.syncSucceeded(callbacksComplete)
                        handleSy02SyncAction(action, callback)
                        Log.i(TAG, "sync_sdk_finish_worker_done session=$session")
                    } catch (t: Throwable) {
                        Log.e(TAG, "sync_sdk_finish_processing_failed session=$session error=${t.message ?: t.javaClass.simpleName}", t)
                        finishHistorySyncFailedIfActive(session, "sync_finish_processing_failed")
                    }
                }
            }
        }
    }

    override fun onSyncError(errorCode: Int) {
        val session = syncSessionId
        val attempt = sy02SyncAttemptToken
        Log.e(TAG, "sync_sdk_error_callback session=$syncSessionId error=$errorCode active=$rwHistoryBulkSyncActive terminal=$syncTerminalSent")
        executor.execute {
            if (!isCurrentSy02SyncAttempt(
                    session,
                    syncSessionId,
                    attempt,
                    sy02SyncAttemptToken,
                    rwHistoryBulkSyncActive,
                    syncTerminalSent
                )
            ) return@execute
            // The same consume-once token bump as in the finish path, so an error and a finish for
            // one attempt cannot both act.
            sy02SyncAttemptToken += 1
            emitDebugLog("rw_sync_all_error", mapOf("session" to syncSessionId, "error" to errorCode))
            sy02SessionLogger.record("sync_sdk_error", mapOf("session" to syncSessionId, "error" to errorCode))
            val action = sy02SyncState.syncFailed("sdk_sync_error_$errorCode")
            handleSy02SyncAction(action, activeSyncCallback ?: this)
        }
    }

    override fun onSyncStep(stepData: List<StepSyncBean>?) {
        // A null list counts as zero, yet the steps callback is still marked seen and reported
        // ready below.
        val count = stepData?.size ?: 0
        var cachedCount = 0
        stepData?.forEachIndexed { index, bean ->
            val dateSec = epochSec(bean.time)
            val dayStart = dayStartSecFromEpochSec(dateSec)
            // Negative totals from the device or cache are treated as 0.
            val nextSteps = bean.totalSteps.coerceAtLeast(0)
            val previousSteps = rwDailySteps[dayStart]?.coerceAtLeast(0) ?: 0
            emitDebugLog(
                "rw_sync_step_raw",
                mapOf(
                    "index" to index,
                    "batch" to count,
                    "recordedAtSec" to dateSec,
                    "previousSteps" to previousSteps,
                    "steps" to nextSteps,
                    "addedSteps" to (nextSteps - previousSteps).coerceAtLeast(0),
                    "calories" to bean.totalCalorie,
                    "distance" to bean.totalDistance,
                )
            )
            // Daily totals are cumulative, so the larger value for a day is kept. E.g. 4200 cached
            // and 3900 incoming keeps 4200 and logs 0 added, and repeated records for a day do not
            // inflate it.
            rwDailySteps.merge(dayStart, nextSteps) { old, incoming -> maxOf(old, incoming) }
            cachedCount++
            rwSyncBatchStats.steps++
            if (!rwHistoryBulkSyncActive) {
                // Live step updates are sent only outside a bulk history sync. During a bulk sync,
                // values are only cached and reported through the metric-ready event.
                sendHealthData(
                    "steps_updated",
                    mapOf(
                        "recordedAtSec" to dateSec,
                        "steps" to nextSteps,
                        "calories" to bean.totalCalorie,
                        "distance" to bean.totalDistance,
                    )
                )
            }
        }
        emitDebugLog("rw_sync_step_cached", mapOf("batch" to count, "cached" to cachedCount, "totalDays" to rwDailySteps.size))
        emitHistoryMetricReady("steps", 10, cachedCount)
        // Marked after the batch is cached, so a finish check that sees "steps" also sees the
        // cached days.
        noteRwSyncCoreCallback("steps")
    }

    override fun onSyncSleep(data: List<SleepSyncBean>?) {
        val batchSize = data?.size ?: 0
        var sleepSegmentCount = 0
        data?.forEachIndexed { index, item ->
            val sdkTotalMinutes = item.totalSleepTime.toInt().coerceAtLeast(0)
            val asleepSec = resolveRwSleepStartSec(item)
            val awakeSec = resolveRwSleepEndSec(
                bean = item,
                startSec = asleepSec,
                itemMinutes = item.items?.sumOf { it.len.coerceAtLeast(0) } ?: 0
            )
            // If the wake time is not after the sleep start, it cannot bound the night, so the SDK
            // record time stands in as the record time.
            val recordedAtSec = if (awakeSec.compareTo(asleepSec) <= 0) {
                epochSec(item.time)
            } else {
                awakeSec
            }
            val itemMinutes = item.items?.sumOf { it.len.coerceAtLeast(0) } ?: 0
            emitDebugLog(
                "rw_sync_sleep_raw",
                mapOf(
                    "index" to index,
                    "batch" to batchSize,
                    "sdkTime" to epochSec(item.time),
                    "asleepTime" to epochSec(item.asleepTime),
                    "awakeTime" to epochSec(item.awakeTime),
                    "totalMinutes" to sdkTotalMinutes,
                    "itemMinutes" to itemMinutes,
                    "items" to (item.items?.joinToString(",", limit = 48, truncated = "...") { "${it.sleepType}:${it.len.coerceAtLeast(0)}" } ?: "")
                )
            )
            val segments = mutableListOf<Map<String, Any?>>()
            val parsedSegments = mutableListOf<RwSleepSeg>()
            // Stages are laid end to end from the sleep start, clipped at the wake time when it is known.
            var cursorStartSec = asleepSec
            item.items?.forEach { stage ->
                val stageMinutes = stage.len.coerceAtLeast(0)
                if (stageMinutes <= 0) return@forEach
                // Stage lengths are minutes. For example, stages of 30 and 90 from 23:00 give
                // 23:00–23:30 and 23:30–01:00. Clipping only applies when the wake time is after
                // the start.
                var cursorEndSec = cursorStartSec + stageMinutes * 60L
                if (awakeSec > asleepSec) {
                    cursorEndSec = minOf(cursorEndSec, awakeSec)
                }
                // After clipping, a stage that starts at or past the wake time has no length and
                // is dropped. The cursor does not advance, so every later stage is dropped too.
                if (cursorEndSec <= cursorStartSec) {
                    return@forEach
                }
                val stageName = sleepStageName(stage.sleepType)
                segments.add(
                    mapOf(
                        "stage" to stageName,
                        "startAt" to isoFromEpochSec(cursorStartSec),
                        "endAt" to isoFromEpochSec(cursorEndSec)
                    )
                )
                parsedSegments.add(
                    RwSleepSeg(
                        stage = stageName,
                        startSec = cursorStartSec,
                        endSec = cursorEndSec
                    )
                )
                cursorStartSec = cursorEndSec
            }
            // If no stage survived but the SDK reports sleep and a valid interval, the whole night
            // is stored as one "light" segment rather than lost.
            if (segments.isEmpty() && sdkTotalMinutes > 0 && awakeSec > asleepSec) {
                segments.add(
                    mapOf(
                        "stage" to "light",
                        "startAt" to isoFromEpochSec(asleepSec),
                        "endAt" to isoFromEpochSec(awakeSec)
                    )
                )
                parsedSegments.add(
                    RwSleepSeg(
                        stage = "light",
                        startSec = asleepSec,
                        endSec = awakeSec
                    )
                )
            }
            // The night key comes from recordedAtSec, the wake time or the SDK time, not from the
            // sleep start. A night from 23:00 to 07:00 is therefore filed under the day it ended,
            // and later batches for that night merge into the same entry.
            val nightKey = dayStartSecFromEpochSec(recordedAtSec)
            val existingNight = rwSleepHistoryByNight[nightKey]
            val mergedSegments = mergeRwSleepSegments(
                existing = existingNight?.segments.orEmpty(),
                incoming = parsedSegments
            )
            // Each segment is floored to whole minutes before summing, so a 90-second segment
            // counts as 1 and the total can fall short of sdkTotalMinutes.
            val mergedMinutes = mergedSegments.sumOf { (it.endSec - it.startSec) / 60L }.toInt()
            emitDebugLog(
                "rw_sync_sleep_merge",
                mapOf(
                    "nightOf" to nightKey,
                    "previousSegments" to (existingNight?.segments?.size ?: 0),
                    "incomingSegments" to parsedSegments.size,
                    "mergedSegments" to mergedSegments.size,
                    "mergedMinutes" to mergedMinutes,
                    "sdkTotalMinutes" to sdkTotalMinutes
                )
            )
            // An item with no usable segments leaves the stored night untouched. The summary below
            // still sends whatever was merged earlier for that key.
            if (parsedSegments.isNotEmpty()) {
                rwSleepHistoryByNight[nightKey] = RwSleepNight(
                    nightKey,
                    recordedAtSec,
                    mergedSegments,
                    if (sdkTotalMinutes > 0) 80 else 0
                )
            }
            // This counts sleep records, not segments, and it counts records that stored nothing.
            sleepSegmentCount += 1
            rwSyncBatchStats.sleep += 1
            // During a bulk history sync the per-record send is skipped. Caching and batch
            // statistics still run, so the data stays available once the sync ends.
            if (!rwHistoryBulkSyncActive) {
                sendHealthData(
                    "sleep_summary",
                    mapOf(
                        "recordedAtSec" to recordedAtSec,
                        "totalMinutes" to sdkTotalMinutes,
                        "segments" to mergedSegments.map { segment ->
                            mapOf(
                                "stage" to segment.stage,
                                "startAt" to isoFromEpochSec(segment.startSec),
                                "endAt" to isoFromEpochSec(segment.endSec)
                            )
                        },
                        "score" to if (sdkTotalMinutes > 0) 80 else 0,
                        "nightOf" to nightKey,
                        "sdkTime" to epochSec(item.time),
                        "asleepTime" to asleepSec,
                        "awakeTime" to awakeSec
                    )
                )
            }
        }
        emitHistoryMetricReady("sleep", 20, sleepSegmentCount)
        noteRwSyncCoreCallback("sleep")
    }

    override fun onSyncHr(data: List<HeartRateSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val bpm = point.hr
                addScalarSample(rwHeartRate, RwScalarSample(recordedAtSec, bpm))
                // Every reading is cached and sent, including zero. Only positive readings count
                // toward the figure reported as ready.
                if (bpm > 0) cached += 1
                rwSyncBatchStats.heartRate += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "heart_rate",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "bpm" to bpm
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_hr_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwHeartRate.size
            )
        )
        emitHistoryMetricReady("heart_rate", 30, cached)
        noteRwSyncCoreCallback("heart_rate")
    }

    override fun onSyncBp(data: List<BloodPressSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                if (point.timeMills <= 0L) return@forEach
                val recordedAtSec = epochSec(point.timeMills)
                val systolic = point.sp
                val diastolic = point.dp
                addBloodPressureSample(
                    RwBloodPressureSample(
                        recordedAtSec,
                        systolic,
                        diastolic
                    )
                )
                // A reading counts as ready only when both the systolic and diastolic values are
                // positive.
                if (systolic > 0 && diastolic > 0) cached += 1
                rwSyncBatchStats.bloodPressure += 1
                // The reminder runtime sees every blood pressure point, even during a bulk sync
                // and even when currentDeviceId is still null.
                NativeBloodPressureReminderRuntime.handleEvent(
                    context,
                    mapOf(
                        "type" to "blood_pressure",
                        "vendor" to "rw",
                        "source" to "rw_history",
                        "channel" to "history",
                        "id" to currentDeviceId,
                        "recordedAtSec" to recordedAtSec,
                        "systolic" to systolic,
                        "diastolic" to diastolic
                    )
                )
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "blood_pressure",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "channel" to "history",
                            "source" to "rw_history",
                            "systolic" to systolic,
                            "diastolic" to diastolic
                        )
                    )
                }
            }
        }
        // This counts every point the SDK delivered, including those skipped for a bad timestamp,
        // so it can exceed the stored total.
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_bp_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwBloodPressure.size
            )
        )
        emitHistoryMetricReady("blood_pressure", 40, cached)
        noteRwSyncCoreCallback("blood_pressure")
    }

    override fun onSyncBo(data: List<BloodOxySyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val percent = point.bloodOxy
                addScalarSample(rwSpO2, RwScalarSample(recordedAtSec, percent))
                // Zero percent readings are kept in the list but do not count as ready.
                if (percent > 0) cached += 1
                rwSyncBatchStats.spo2 += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "spo2",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "percent" to percent
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_spo2_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwSpO2.size
            )
        )
        emitHistoryMetricReady("spo2", 50, cached)
        noteRwSyncCoreCallback("spo2")
    }

    override fun onSyncHrv(data: List<HrvSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val value = point.hrv
                addScalarSample(rwHrv, RwScalarSample(recordedAtSec, value))
                // Non-positive values are stored and sent but not counted as ready.
                if (value > 0) cached += 1
                rwSyncBatchStats.hrv += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "hrv",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "value" to value
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_hrv_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwHrv.size
            )
        )
        emitHistoryMetricReady("hrv", 60, cached)
        noteRwSyncCoreCallback("hrv")
    }

    override fun onSyncPressure(data: List<PressureSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val score = point.pressure
                addScalarSample(rwStress, RwScalarSample(recordedAtSec, score))
                // Only positive scores count as ready. Zero scores are still cached and sent.
                if (score > 0) cached += 1
                rwSyncBatchStats.stress += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "emotion_stress",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "score" to score
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_stress_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwStress.size
            )
        )
        emitHistoryMetricReady("emotion_stress", 70, cached)
        noteRwSyncCoreCallback("emotion_stress")
    }

    /**
     * Blood sugar is never cached locally. It is only forwarded, and every point counts as ready
     * whatever its value.
     */
    override fun onSyncBloodSugar(data: List<BloodSugarSyncBean>?) {
        var sdkCount = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                rwSyncBatchStats.bloodSugar += 1
                sdkCount += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "blood_sugar",
                        mapOf(
                            "recordedAtSec" to epochSec(point.timeMills),
                            "value" to point.sugar.toFloat()
                        )
                    )
                }
            }
        }
        emitHistoryMetricReady("blood_sugar", 80, sdkCount)
        noteRwSyncCoreCallback("blood_sugar")
    }

    override fun onSyncTemp(temps: List<BodyTempSyncBean>?) {
        // This counts items only for the log. Temperature data is neither stored nor sent.
        val batchItems = temps?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_temp_ignored_unsupported",
            mapOf(
                "batch" to batchItems,
                "reason" to "sy02_temperature_not_supported"
            )
        )
        noteRwSyncCoreCallback("temperature")
    }

    override fun onSyncMuslimCount(data: List<MuslimCountSyncBean>?) {
        var batch = 0
        data?.forEach { b ->
            b.items?.forEach { it: MuslimCountItemBean ->
                batch++
                rwSyncBatchStats.muslimCount++
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData("muslim_count", mapOf(
                        "recordedAtSec" to epochSec(it.timeMills),
                        "count" to it.count
                    ))
                }
            }
            // Besides each item, the bean's own total is emitted and counted as one more record.
            // For example, a bean with 3 items adds 4 to the batch.
            batch++
            rwSyncBatchStats.muslimCount++
            if (!rwHistoryBulkSyncActive) {
                sendHealthData("muslim_count", mapOf(
                    "recordedAtSec" to epochSec(b.time),
                    "count" to b.totalCount
                ))
            }
        }
        emitHistoryMetricReady("muslim_count", 85, batch)
        noteRwSyncCoreCallback("muslim_count")
    }

    override fun onSyncBreath(breaths: List<BreatheSyncBean>?) {
        val batch = breaths?.size ?: 0
        emitHistoryMetricReady("breath", 90, batch)
        noteRwSyncCoreCallback("breath")
    }

    private fun rwSleepNightToMap(night: RwSleepNight): Map<String, Any> {
        // Segments are sorted by start time and carry both epoch seconds and ISO strings.
        val segs = night.segments.sortedBy { it.startSec }.map { s ->
            mapOf(
                "stage" to s.stage,
                "start" to s.startSec,
                "end" to s.endSec,
                "startAt" to isoFromEpochSec(s.startSec),
                "endAt" to isoFromEpochSec(s.endSec)
            )
        }
        return mapOf(
            "nightOf" to night.nightSec,
            "recordedAtSec" to night.recordedAtSec,
            "score" to night.score,
            "segments" to segs
        )
    }

    fun getLastNightSleep(): Map<String, Any> {
        // This is the newest stored night, whatever its date. With no nights, a zero placeholder
        // map without recordedAtSec is returned.
        val night = rwSleepHistoryByNight.values.maxByOrNull { it.nightSec }
        if (night != null) return rwSleepNightToMap(night)
        return mapOf("nightOf" to 0, "segments" to emptyList<Any>(), "score" to 0)
    }

    fun getSleepHistory(daysBack: Int): List<Map<String, Any>> {
        val cutoffDay = dayStartSecFromEpochSec(System.currentTimeMillis() / 1000L) -
            daysBack.coerceAtLeast(1) * 86400L
        return rwSleepHistoryByNight.values
            .filter { it.nightSec >= cutoffDay }
            .sortedBy { it.nightSec }
            .map { rwSleepNightToMap(it) }
    }

    fun getTodaySummary(): Map<String, Any> {
        val nowSec = System.currentTimeMillis() / 1000L
        val dayStart = dayStartSecFromEpochSec(nowSec)
        val zone = ZoneId.systemDefault()
        // The next local midnight comes from the calendar, not dayStart + 86400, so 23 h and 25 h
        // DST days are bounded correctly.
        val nextDayStart = Instant.ofEpochSecond(dayStart)
            .atZone(zone)
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .toEpochSecond()
        val dailySteps = rwDailySteps[dayStart]
        val steps = when {
            dailySteps != null -> dailySteps
            else -> 0
        }
        val latestHr = latestScalarForLocalDay(rwHeartRate, dayStart, nextDayStart)?.toInt() ?: 0
        val latestSpO2 = latestScalarForLocalDay(rwSpO2, dayStart, nextDayStart)?.toInt() ?: 0
        val latestBp = latestBloodPressureForLocalDay(dayStart, nextDayStart)
        val latestStress = latestScalarForLocalDay(rwStress, dayStart, nextDayStart)?.toInt() ?: 0
        val latestHrv = latestScalarForLocalDay(rwHrv, dayStart, nextDayStart)?.toInt() ?: 0
        return mapOf(
            "steps" to steps,
            "stepsSessionSinceConnect" to 0,
            "stepsCurrentHour" to 0,
            "latestHeartRateBpm" to latestHr,
            "latestHeartRateStdBpm" to latestHr,
            "latestSpO2" to latestSpO2,
            "latestBodyTempCelsius" to 0.0,
            "latestSystolic" to (latestBp?.systolic ?: 0),
            "latestDiastolic" to (latestBp?.diastolic ?: 0),
            "latestStressScore" to latestStress,
            "latestHrv" to latestHrv,
            "spo2NightDipMinutes" to 0,
            "sedentaryMaxContinuousMinutes" to 0,
            "standMinutes" to 0
        )
    }

    fun getHeartRateSeries(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwHeartRate, hoursBack, "bpm")

    fun getSpO2Series(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwSpO2, hoursBack, "percent")

    fun getBloodPressureSeries(hoursBack: Int): List<Map<String, Any>> {
        val cutoff = cutoffSecForHours(hoursBack)
        // Iterating a synchronized list needs its lock held by hand, or a concurrent add can throw
        // during filter.
        return synchronized(rwBloodPressure) {
            rwBloodPressure
                .filter { it.tsSec >= cutoff && it.systolic > 0 && it.diastolic > 0 }
                .sortedBy { it.tsSec }
                .map { mapOf("ts" to it.tsSec, "systolic" to it.systolic, "diastolic" to it.diastolic) }
        }
    }

    fun getTemperatureSeries(hoursBack: Int): List<Map<String, Any>> = emptyList()

    fun getEmotionStressSeries(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwStress, hoursBack, "score")

    fun getHrvSeries(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwHrv, hoursBack, "value")

    fun getStepsHistory(daysBack: Int): List<Map<String, Any>> {
        val cutoffDay = cutoffDaySecForDays(daysBack)
        return rwDailySteps.entries
            .filter { it.key >= cutoffDay && it.value >= 0 }
            .sortedBy { it.key }
            .map { mapOf("day" to it.key, "steps" to it.value) }
    }

    fun getFirmwareVersion(): Map<String, Any?> {
        val version = Ref.ObjectRef<String>().apply { element = "-" }
        val rawVersion = Ref.ObjectRef<Map<String, Any?>>().apply { element = emptyMap() }
        val errorCode = Ref.ObjectRef<Any?>()
        val latch = CountDownLatch(1)
        val callback = FirmwareVersionCallback(rawVersion, this, version, latch, errorCode)

        try {
            DHBleSdk.subscribeData(callback)
            DHBleSdk.getFirmwareVersionJL()
            // This blocks the calling thread for up to 2.5 s. The await result is ignored, so a
            // timeout returns the defaults: "-", an empty raw map and a null error code.
            latch.await(2500, TimeUnit.MILLISECONDS)
        } finally {
            // The callback is disposed even if the request throws. runCatching keeps a dispose
            // failure from hiding the original exception.
            runCatching { DHBleSdk.dispose(callback) }
        }

        devices.values.firstOrNull { it.connected }?.let { state ->
            applyFirmwareSnapshot(state, version.element, "sync_get")
        }

        return mapOf(
            "firmwareVersion" to (devices.values.firstOrNull { it.connected }?.firmwareVersion ?: version.element),
            "rawFirmwareVersion" to rawVersion.element,
            "errorCode" to errorCode.element
        )
    }

    private fun requestFirmwareVersionAsync(attempt: Int = 1) {
        val requestedAt = System.currentTimeMillis()
        // The id comes from the connected device, then from currentDeviceId, and is empty if
        // neither is known.
        val deviceId = connectedState()?.id ?: currentDeviceId.orEmpty()
        val requestToken = Ref.IntRef()
        // Only one firmware request runs at a time; overlapping calls are dropped.
        synchronized(firmwareRequestLock) {
            if (firmwareRequestInFlight) {
                emitDebugLog(
                    "rw_firmware_request_coalesced",
                    mapOf(
                        "token" to firmwareRequestToken,
                        "ageMs" to requestedAt - lastFirmwareRequestAtMs
                    )
                )
                return
            }
            // The in-flight flag and token are set under the lock, so only one caller between two
            // finishes passes the check. Later callers return after logging.
            firmwareRequestInFlight = true
            firmwareRequestToken += 1
            requestToken.element = firmwareRequestToken
            lastFirmwareRequestAtMs = requestedAt
        }
        firmwareDiagnostics.markRequest(deviceId, "rw_sdk_async", attempt)
        val completed = AtomicBoolean(false)
        val callbackRef = Ref.ObjectRef<FirmwareCallback?>()
        try {
            callbackRef.element = RequestFirmwareVersionCallback(completed, this, requestToken, callbackRef, attempt, deviceId)
            synchronized(firmwareRequestLock) {
                // Only the current request becomes the active callback. If a newer token has been
                // issued since this one was taken, the older callback is never stored here.
                if (requestToken.element == firmwareRequestToken) {
                    activeFirmwareCallback = callbackRef.element
                }
            }
            emitDebugLog("rw_firmware_request_start", mapOf("token" to requestToken.element, "attempt" to attempt, "id" to deviceId))
            DHBleSdk.subscribeData(callbackRef.element!!)
            DHBleSdk.getFirmwareVersionJL()
            // This is the 3 s timeout on the main looper. It calls finish only when no reply has
            // set completed first, so one request never finishes twice through this path.
            mainHandler.postDelayed({
                if (!completed.get()) {
                    requestFirmwareVersionAsyncFinish(completed, callbackRef, requestToken, attempt, deviceId, "timeout")
                }
            }, FIRMWARE_ASYNC_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.e("RwBleController", "requestFirmwareVersionAsync failed", e)
            // A failure while subscribing or sending ends the request through the same finish path
            // as a timeout, tagged "exception".
            requestFirmwareVersionAsyncFinish(completed, callbackRef, requestToken, attempt, deviceId, "exception")
        }
    }

    // Completes a firmware request once and schedules a single retry after a failed first attempt.
    internal fun requestFirmwareVersionAsyncFinish(
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<FirmwareCallback?>,
        token: Ref.IntRef,
        attempt: Int,
        requestId: String,
        reason: String
    ) {
        // Either the SDK result or the timeout can reach this first. The compare-and-set lets only
        // one of them dispose the callback and log the outcome.
        if (!completed.compareAndSet(false, true)) {
            return
        }
        runCatching { DHBleSdk.dispose(callbackRef.element) }
        synchronized(firmwareRequestLock) {
            // The token check stops a finish from an older request clearing the in-flight flag of
            // a newer one.
            if (token.element == firmwareRequestToken) {
                firmwareRequestInFlight = false
                if (activeFirmwareCallback === callbackRef.element) {
                    activeFirmwareCallback = null
                }
            }
        }
        emitDebugLog(
            "rw_firmware_request_done",
            mapOf(
                "token" to token.element,
                "attempt" to attempt,
                "reason" to reason,
                "id" to requestId
            )
        )
        if (reason != "result") {
            firmwareDiagnostics.markFailure(requestId, "rw_sdk_async", reason)
            emitDebugLog(
                "rw_firmware_diagnostics_failure",
                mapOf(
                    "id" to requestId,
                    "attempt" to attempt,
                    "reason" to reason,
                    "snapshot" to firmwareDiagnostics.snapshot(requestId)
                )
            )
            // Only the first failure is retried, so there are at most two attempts.
            if (attempt == 1) {
                mainHandler.postDelayed({
                    // By the time the 800 ms delay has passed, the link may have dropped, another
                    // device may be connected, or firmware may already have arrived. In any of
                    // those cases the retry is skipped.
                    if (!transportConnected) {
                        return@postDelayed
                    }
                    val current = connectedState()
                    if (current?.id != requestId || postConnectFirmwareSeen) {
                        return@postDelayed
                    }
                    emitDebugLog(
                        "rw_firmware_diagnostics_retry",
                        mapOf(
                            "id" to requestId,
                            "attempt" to 2,
                            "previousReason" to reason
                        )
                    )
                    requestFirmwareVersionAsync(attempt = 2)
                }, FIRMWARE_ASYNC_RETRY_DELAY_MS)
            }
        }
    }

    internal fun requestFirmwareVersionAsyncTimeout(
        token: Ref.IntRef,
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<FirmwareCallback?>,
        attempt: Int,
        requestId: String
    ) {
        // A timeout for a request that has already finished or been replaced does nothing.
        if (isFirmwareRequestCurrent(token.element)) {
            requestFirmwareVersionAsyncFinish(completed, callbackRef, token, attempt, requestId, "timeout")
        }
    }

    internal fun isFirmwareRequestCurrent(token: Int): Boolean = synchronized(firmwareRequestLock) {
        firmwareRequestInFlight && token == firmwareRequestToken
    }

    fun getBattery(): Map<String, Any?> {
        // A null token means an async battery request still held the slot after the wait. In that
        // case the cached state is returned without querying the ring.
        val requestToken = reserveBatteryRequestForSync()
        if (requestToken == null) {
            val current = connectedState()
            val requestId = current?.id ?: currentDeviceId.orEmpty()
            emitDebugLog(
                "rw_get_battery_sync_coalesced",
                mapOf(
                    "reason" to "async_request_in_flight",
                    "batteryPercent" to current?.batteryPercent,
                    "id" to requestId
                )
            )
            return buildBatteryReturn(current, null, null, false, null, source = "sync_get_coalesced")
        }
        var lastCompleted = false
        var validBattery = false
        var rawBattery: Int? = null
        var rawPowerStatus: Int? = null
        var charging = false
        var errorCode: Int? = null
        try {
            // Worst case is three waits of 1,800 ms plus the retry delays for attempts 1 and 2.
            // This comes on top of up to 3,200 ms spent reserving. The calling thread is blocked
            // for all of it.
            for (attempt in 1..BATTERY_MAX_ATTEMPTS) {
                val attemptBattery = Ref.ObjectRef<Int?>()
                val attemptPowerStatus = Ref.ObjectRef<Int?>()
                val attemptCharging = Ref.BooleanRef()
                val attemptErrorCode = Ref.ObjectRef<Int?>()
                val latch = CountDownLatch(1)
                val callback = BatteryCallback(
                    attemptBattery,
                    attemptPowerStatus,
                    attemptCharging,
                    this,
                    attempt,
                    latch,
                    attemptErrorCode
                )
                try {
                    DHBleSdk.subscribeData(callback)
                    DHBleSdk.getPowerJL()
                    val completed = latch.await(BATTERY_SYNC_WAIT_MS, TimeUnit.MILLISECONDS)
                    lastCompleted = completed
                    if (!completed) {
                        recordBatteryRawSnapshot(
                            batteryByte = null,
                            descriptionState = null,
                            source = "sync_get_attempt_$attempt",
                            errorCode = null
                        )
                        emitDebugLog(
                            "rw_get_battery_timeout",
                            mapOf(
                                "attempt" to attempt,
                                "timeoutMs" to BATTERY_SYNC_WAIT_MS,
                                "source" to "sync_get"
                            )
                        )
                    }
                } finally {
                    // The callback is disposed even when the wait times out or throws. This stops
                    // a late reply from writing into this attempt's refs.
                    runCatching { DHBleSdk.dispose(callback) }
                }
                rawBattery = attemptBattery.element
                rawPowerStatus = attemptPowerStatus.element
                charging = attemptCharging.element
                errorCode = attemptErrorCode.element
                // A null reading, or one outside 0 to 100, counts as invalid and leads to another
                // attempt.
                validBattery = rawBattery in 0..100
                // A snapshot is applied whenever either raw value arrived, even if the battery
                // value itself is invalid.
                if (rawBattery != null || rawPowerStatus != null) {
                    connectedState()?.let {
                        applyBatterySnapshot(it, rawBattery, charging, "sync_get_attempt_$attempt")
                    }
                }
                emitDebugLog(
                    "rw_get_battery_wait_done",
                    mapOf(
                        "attempt" to attempt,
                        "completed" to lastCompleted,
                        "validBattery" to validBattery,
                        "hasBattery" to (rawBattery != null),
                        "errorCode" to attemptErrorCode.element,
                        "source" to "sync_get"
                    )
                )
                if (validBattery) break
                if (attempt < BATTERY_MAX_ATTEMPTS) {
                    Thread.sleep(batteryRetryDelayMs(attempt))
                }
            }
        } finally {
            // The slot is released even if the loop throws. Otherwise later async requests would
            // keep coalescing.
            releaseBatteryRequest(requestToken)
        }
        val current = connectedState()
        // The percent stored in the connected state wins over this call's raw reading. The raw
        // value is used only when there is no connected state.
        val effectiveBattery = current?.let { state ->
            state.batteryPercent
        } ?: rawBattery?.takeIf { it in 0..100 }
        val requestId = current?.id ?: currentDeviceId.orEmpty()
        emitDebugLog(
            "rw_get_battery_return",
            mapOf(
                "completed" to lastCompleted,
                "validBattery" to validBattery,
                "errorCode" to errorCode,
                "rawBattery" to rawBattery,
                "rawPowerStatus" to rawPowerStatus,
                "effectiveBattery" to effectiveBattery,
                "charging" to (current?.batteryCharging ?: charging),
                "id" to requestId,
                "addressHint" to (current?.addressHint ?: currentDevice?.bleMac.orEmpty()),
                "bleMac" to (current?.bleMac ?: currentDevice?.bleMac.orEmpty()),
                "bleDeviceId" to (current?.bleDeviceId ?: currentDevice?.bleDeviceId.orEmpty()),
                "rawDataFlag" to (current?.rawDataFlag ?: currentDevice?.rawDataFlag.orEmpty())
            )
        )
        return buildBatteryReturn(current, rawBattery, rawPowerStatus, charging, errorCode, source = "sync_get")
    }

    fun findRing(): Boolean {
        return try {
            val latch = CountDownLatch(1)
            val success = Ref.BooleanRef()
            val callback = FindRingCallback(success, latch)
            DHBleSdk.subscribeData(callback)
            DHBleSdk.controlFindDeviceJL()
            latch.await(1200L, TimeUnit.MILLISECONDS)
            // If the latch times out, this stays false and no error is logged.
            success.element
        } catch (error: Exception) {
            Log.e("RwBleController", "findRing failed", error)
            false
        }
    }

    private fun requestBatteryAsync() {
        val requestId: Int
        val now = System.currentTimeMillis()
        synchronized(batteryRequestLock) {
            // A request already in flight absorbs this call. Its result is the one that gets
            // applied.
            if (batteryRequestInFlight) {
                emitDebugLog(
                    "rw_battery_request_coalesced",
                    mapOf(
                        "ageMs" to (now - lastBatteryRequestAtMs),
                        "token" to batteryRequestToken,
                        "batteryRetryAttempt" to batteryRetryAttempt
                    )
                )
                return
            }
            batteryRequestInFlight = true
            // Attempt 0 means reserved but not started. startBatteryAsyncAttempt then sets it to
            // 1.
            batteryRetryAttempt = 0
            batteryRequestToken += 1
            requestId = batteryRequestToken
            lastBatteryRequestAtMs = now
        }
        // This is started outside the lock, so the SDK calls never run while the lock is held.
        startBatteryAsyncAttempt(requestId, attempt = 1)
    }

    // Waits for a running async battery request to end, then claims a new token; null once the wait times out.
    private fun reserveBatteryRequestForSync(): Int? {
        // The 3,200 ms wait is slightly longer than the 3,000 ms timeout of one async attempt, so
        // a single pending attempt normally ends inside the wait. If that attempt schedules a
        // retry, the flag stays set and this returns null.
        val deadline = System.currentTimeMillis() + BATTERY_SYNC_RESERVE_WAIT_MS
        while (true) {
            val now = System.currentTimeMillis()
            // The in-flight check runs under the lock before the deadline test, so one last check
            // is made even after time runs out.
            synchronized(batteryRequestLock) {
                if (!batteryRequestInFlight) {
                    batteryRequestInFlight = true
                    batteryRetryAttempt = 0
                    batteryRequestToken += 1
                    lastBatteryRequestAtMs = now
                    // The new token marks this sync call as the owner of the slot. An async finish
                    // carrying an older token can no longer clear the flag.
                    return batteryRequestToken
                }
            }
            if (now >= deadline) {
                return null
            }
            Thread.sleep(120L)
        }
    }

    private fun releaseBatteryRequest(token: Int) {
        synchronized(batteryRequestLock) {
            // Only the holder of the latest token may clear the flag. A late release from an
            // earlier request leaves a newer request marked in flight.
            if (token == batteryRequestToken) {
                batteryRequestInFlight = false
                batteryRetryAttempt = 0
            }
        }
    }

    private fun isBatteryRequestCurrent(token: Int): Boolean = synchronized(batteryRequestLock) {
        batteryRequestInFlight && token == batteryRequestToken
    }

    private fun startBatteryAsyncAttempt(token: Int, attempt: Int) {
        // A scheduled retry can fire after its request was released or replaced. In that case
        // nothing is sent.
        if (!isBatteryRequestCurrent(token)) return
        synchronized(batteryRequestLock) {
            if (token == batteryRequestToken) {
                batteryRetryAttempt = attempt
                lastBatteryRequestAtMs = System.currentTimeMillis()
            }
        }
        emitDebugLog(
            "rw_battery_request_start",
            mapOf(
                "token" to token,
                "attempt" to attempt,
                "source" to "async_request"
            )
        )
        val completed = AtomicBoolean(false)
        val callbackRef = Ref.ObjectRef<PowerCallback>()
        callbackRef.element = BatteryAsyncCallback(completed, this, attempt, token, callbackRef)
        try {
            synchronized(batteryRequestLock) {
                // Only the current request may publish its callback as the active one.
                if (token == batteryRequestToken) {
                    activeBatteryCallback = callbackRef.element
                }
            }
            DHBleSdk.subscribeData(callbackRef.element)
            DHBleSdk.getPowerJL()
            // If no reply ends the attempt within 3 s, this timeout handles it.
            mainHandler.postDelayed({
                startBatteryAsyncAttemptTimeout(token, completed, attempt, callbackRef)
            }, BATTERY_ASYNC_TIMEOUT_MS)
        } catch (error: Exception) {
            recordBatteryRawSnapshot(
                batteryByte = null,
                descriptionState = null,
                source = "async_request_attempt_$attempt",
                errorCode = null
            )
            emitDebugLog(
                "rw_battery_request_exception",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "error" to (error.message ?: error.javaClass.simpleName)
                )
            )
            Log.e("RwBleController", "requestBatteryAsync failed", error)
            // An exception counts as a failed attempt, so it goes through the same retry path as a
            // timeout.
            startBatteryAsyncAttemptFinishAttempt(token, attempt, completed, callbackRef, false, "exception")
        }
    }

    // Ends an attempt that got no reply within the async timeout; a finished attempt is left alone.
    private fun startBatteryAsyncAttemptTimeout(
        token: Int,
        completed: AtomicBoolean,
        attempt: Int,
        callbackRef: Ref.ObjectRef<PowerCallback>
    ) {
        if (completed.get()) return
        recordBatteryRawSnapshot(null, null, "async_request_attempt_$attempt")
        emitDebugLog(
            "rw_battery_request_timeout",
            mapOf(
                "token" to token,
                "attempt" to attempt,
                "timeoutMs" to BATTERY_ASYNC_TIMEOUT_MS
            )
        )
        startBatteryAsyncAttemptFinishAttempt(token, attempt, completed, callbackRef, false, "timeout")
    }

    private fun startBatteryAsyncAttemptDisposeOnce(
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<PowerCallback>
    ) {
        // Whichever of the reply or the timeout comes second finds the flag already set and
        // disposes nothing.
        if (completed.compareAndSet(false, true)) {
            runCatching { DHBleSdk.dispose(callbackRef.element) }
            synchronized(batteryRequestLock) {
                // The identity check keeps a newer attempt's callback registered as active.
                if (activeBatteryCallback === callbackRef.element) {
                    activeBatteryCallback = null
                }
            }
        }
    }

    // Ends one battery attempt; failed attempts are retried until the third one gives up.
    internal fun startBatteryAsyncAttemptFinishAttempt(
        token: Int,
        attempt: Int,
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<PowerCallback>,
        success: Boolean,
        reason: String
    ) {
        // The callback is disposed before the staleness check, so stale attempts are cleaned up
        // too.
        startBatteryAsyncAttemptDisposeOnce(completed, callbackRef)
        if (!isBatteryRequestCurrent(token)) {
            emitDebugLog(
                "rw_battery_request_stale_result",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "reason" to reason
                )
            )
            return
        }
        if (success) {
            releaseBatteryRequest(token)
            emitDebugLog(
                "rw_battery_request_done",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "source" to "async_request"
                )
            )
            return
        }
        // Attempt 1 retries as 2, attempt 2 as 3, and attempt 3 releases the slot without a
        // result.
        if (attempt < BATTERY_MAX_ATTEMPTS) {
            val nextAttempt = attempt + 1
            val delayMs = batteryRetryDelayMs(attempt)
            emitDebugLog(
                "rw_battery_retry_scheduled",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "nextAttempt" to nextAttempt,
                    "delayMs" to delayMs,
                    "reason" to reason
                )
            )
            mainHandler.postDelayed({
                // The request may have been released or replaced during the delay, so currency is
                // checked again here.
                if (isBatteryRequestCurrent(token)) {
                    startBatteryAsyncAttempt(token, nextAttempt)
                }
            }, delayMs)
        } else {
            releaseBatteryRequest(token)
            emitDebugLog(
                "rw_battery_retry_give_up",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "reason" to reason
                )
            )
        }
    }

  private fun buildBatteryReturn(
    current: RwDeviceState?,
    rawBattery: Int? = null,
    rawPowerStatus: Int? = null,
    charging: Boolean = false,
    errorCode: Int? = null,
    source: String = "none",
  ): Map<String, Any?> {
    // The stored device state wins. A raw reading is used only if it lies within 0..100, so a raw
    // 150 gives a null percent.
    val percent = current?.batteryPercent ?: rawBattery?.takeIf { it in 0..100 }
    // Charging follows the same priority as the percent: stored state first, then a raw power
    // status of 1, then the caller's flag.
    val resolvedCharging = when {
      current != null -> current.batteryCharging
      rawPowerStatus != null -> rawPowerStatus == 1
      else -> charging
    }
    return mapOf(
      "batteryPercent" to percent,
      "batteryCharging" to resolvedCharging,
      "id" to (current?.id ?: currentDeviceId ?: ""),
      "addressHint" to (current?.addressHint ?: (currentDevice?.bleMac ?: "")),
      "vendor" to "rw",
      "bleMac" to (current?.bleMac ?: currentDevice?.bleMac ?: ""),
      "bleDeviceId" to (current?.bleDeviceId ?: currentDevice?.bleDeviceId ?: ""),
      "rawDataFlag" to (current?.rawDataFlag ?: currentDevice?.rawDataFlag ?: ""),
      "batteryReadSource" to source,
      "batteryReadErrorCode" to errorCode,
      "batteryRawPower" to rawBattery,
      "batteryRawPowerStatus" to rawPowerStatus,
    )
  }

  /**
   * Trims and lowercases the name, then maps aliases, so " Blood_Oxygen " becomes "spo2". Unknown
   * names pass through lowercased.
   */
  private fun rwMetricType(metricType: String): String =
    when (metricType.trim().lowercase()) {
      "blood_oxygen" -> "spo2"
      "emotion_stress" -> "stress"
      else -> metricType.trim().lowercase()
    }

  /**
   * Only 30, 60 or 120 are reported. Any other stored value reads as 0, meaning off.
   */
  fun getAutoDetectIntervalMinutes(): Int =
    when (autoDetectIntervalMinutes) {
      30, 60, 120 -> autoDetectIntervalMinutes
      else -> 0
    }

  fun getAutoDetectSnapshot(timeoutMs: Long = 2500L): Map<String, Any?> {
    // A null connection state counts as disconnected. That reply carries no "complete" key.
    val connected = sdkBleConnected() == true
    if (!connected) {
      return mapOf(
        "connected" to false,
        "deviceId" to (currentDeviceId ?: ""),
        "metrics" to emptyMap<String, Any?>(),
      )
    }
    val result = ConcurrentHashMap<String, Map<String, Any?>>()
    // Holds one count per queried metric. accept() counts down even for a null bean, so a null
    // reply ends the wait early but leaves that metric out.
    val latch = CountDownLatch(5)
    // Subscriptions are made before the five requests so a fast reply is not missed.
    DHBleSdk.subscribeData(HeartRateSnapshotCallback(result, this, latch))
    DHBleSdk.subscribeData(Spo2SnapshotCallback(result, this, latch))
    DHBleSdk.subscribeData(BloodPressureSnapshotCallback(result, this, latch))
    DHBleSdk.subscribeData(HrvSnapshotCallback(result, this, latch))
    DHBleSdk.subscribeData(StressSnapshotCallback(result, this, latch))
    DHBleSdk.getTimedHeartRateJL()
    DHBleSdk.getTimedBloodOxygenJL()
    DHBleSdk.getTimedBloodPressureJL()
    DHBleSdk.getTimedHRVJL()
    DHBleSdk.getTimedStressJL()
    // The timeout is clamped to 300..5000 ms, so 10000 waits 5000. The await result is ignored, so
    // a partial map is returned on timeout.
    latch.await(timeoutMs.coerceIn(300L, 5000L), TimeUnit.MILLISECONDS)
    emitDebugLog(
      "rw_auto_detect_snapshot",
      mapOf(
        "deviceId" to (currentDeviceId ?: ""),
        "metrics" to result,
      ),
    )
    return mapOf(
      "connected" to true,
      "deviceId" to (currentDeviceId ?: ""),
      "metrics" to result.toMap(),
      "complete" to (result.size == 5),
    )
  }

  /**
   * Only stores and logs the value; nothing is sent to the device. It always returns true.
   */
  fun setAutoDetectIntervalMinutes(minutes: Int): Boolean {
    val normalized =
      when (minutes) {
        30, 60, 120 -> minutes
        else -> 0
      }
    autoDetectIntervalMinutes = normalized
    val enabled = normalized != 0
    emitDebugLog(
      "rw_auto_detect_interval_set",
      mapOf(
        "minutes" to normalized,
        "enabled" to enabled,
      ),
    )
    return true
  }

  fun setMetricInterval(metricType: String, minutes: Int, enabled: Boolean): Boolean {
    return try {
      val normalized = rwMetricType(metricType)
      val normalizedMinutes = normalizeRwMetricIntervalMinutes(minutes)
      val currentMinutes = metricIntervalMinutes[normalized]
      val currentEnabled = metricIntervalEnabled[normalized]
      // Skip the device write only when a known setting already matches.
      val unchanged =
        currentMinutes != null && currentEnabled != null &&
          !shouldSetRwMetricInterval(
            currentMinutes = currentMinutes,
            currentEnabled = currentEnabled,
            targetMinutes = normalizedMinutes,
            targetEnabled = true,
          )
      if (unchanged) {
        metricIntervalMinutes[normalized] = normalizedMinutes
        metricIntervalEnabled[normalized] = true
        emitDebugLog(
          "rw_metric_interval_skip_unchanged",
          mapOf(
            "metricType" to metricType,
            "normalized" to normalized,
            "minutes" to normalizedMinutes,
            "enabled" to true,
          ),
        )
        return true
      }
      // The 00:00–23:59 window covers the whole day.
      val bean = DrinkReminderBean().apply {
        isOpen = true
        remindDuration = normalizedMinutes
        startHour = 0
        startMin = 0
        endHour = 23
        endMin = 59
      }
      when (normalized) {
        "heart_rate" -> DHBleSdk.setTimedHeartRateJL(bean)
        "spo2" -> DHBleSdk.setTimedBloodOxygenJL(bean)
        "blood_pressure" -> DHBleSdk.setTimedBloodPressureJL(bean)
        "blood_sugar" -> DHBleSdk.setTimedBloodSugarJL(bean)
        "hrv" -> DHBleSdk.setTimedHRVJL(bean)
        "stress" -> DHBleSdk.setTimedStressJL(bean)
        "ppg" -> DHBleSdk.setTimedPPGJL(bean)
        "temperature" -> {
          // Temperature is refused with a log, while other unknown types return false silently. In
          // both cases the cache is left untouched.
          emitDebugLog(
            "rw_metric_interval_ignored_unsupported",
            mapOf(
              "metricType" to metricType,
              "normalized" to normalized,
            ),
          )
          return false
        }
        else -> return false
      }
      // The cache is updated only after the SDK call returned without throwing.
      metricIntervalMinutes[normalized] = normalizedMinutes
      metricIntervalEnabled[normalized] = true
      emitDebugLog(
        "rw_metric_interval_set",
        mapOf(
          "metricType" to metricType,
          "normalized" to normalized,
          "minutes" to normalizedMinutes,
          "enabled" to true,
        ),
      )
      true
    } catch (e: Exception) {
      Log.e("RwBleController", "setMetricInterval failed", e)
      false
    }
  }

  /**
   * Until the function menu arrives, supportMenu is null and the resolver gets null capabilities.
   */
  fun isRealtimeMeasurementSupported(type: String): Boolean =
    resolveRwRealtimeMeasurementSupported(
      type,
      supportMenu?.let {
        RwRealtimeCapabilities(
          hr = it.isHr,
          spo2 = it.isBloodOxy,
          bloodPressure = it.isBloodPress,
          bloodSugar = it.isBloodSugar,
          hrv = it.isHrv,
          pressure = it.isPressure,
        )
      },
    )

  fun startRealtimeMeasurement(type: String): Boolean {
    return try {
      // A start is refused until post-connect setup is done. The caller then gets a "stopped"
      // state with the reason "not_ready".
      if (!isRwOperationalReady()) {
        sendMeasurementState(type, "stopped", mapOf("reason" to "not_ready"))
        emitDebugLog(
          "rw_realtime_start_blocked_not_ready",
          mapOf(
            "measurement" to type,
            "ready" to postConnectReady,
            "connectInFlight" to connectInFlight,
            "batterySeen" to postConnectBatterySeen,
            "firmwareSeen" to postConnectFirmwareSeen,
            "functionMenuSeen" to postConnectFunctionMenuSeen,
            "connected" to (connectedState()?.connected == true),
            "id" to (connectedState()?.id ?: currentDeviceId ?: ""),
            "status" to (connectedState()?.status ?: ""),
          ),
        )
        return false
      }
      if (!isRealtimeMeasurementSupported(type)) {
        sendMeasurementState(type, "stopped", mapOf("reason" to "unsupported"))
        emitDebugLog(
          "rw_realtime_start_blocked_unsupported",
          mapOf(
            "measurement" to type,
            "supportMenuSeen" to (supportMenu != null),
          ),
        )
        return false
      }

      val publicType = publicMeasurementType(type)
      // Each supported type maps to its device control key. Any other type returns false without
      // sending a state.
      val key =
        when (type) {
          "heart_rate" -> 3
          "spo2" -> 9
          "hrv" -> 10
          "stress" -> 13
          "blood_sugar" -> 16
          "blood_pressure" -> 4
          else -> return false
        }

      // Clearing this flag makes the no-data timeout judge this run rather than an earlier one.
      realtimeFirstSampleSeen.remove(publicType)
      val startAccepted = AtomicBoolean(false)
      val startRejected = AtomicBoolean(false)
      // Int.MIN_VALUE marks that no rejection code was recorded.
      val startErrorCode = AtomicInteger(Int.MIN_VALUE)
      val startLatch = CountDownLatch(1)
      val controlCallback = RwBleControllerRealtimeControlCallback(
        startAccepted, startLatch, this, publicType, key.toByte(), startRejected, startErrorCode, type,
      )
      val dataCallback = RealtimeMeasurementCallback(this, publicType, type)

      // Earlier callbacks for the same type are disposed first, so two runs never both deliver
      // samples.
      disposeRealtimeCallbacks(publicType)
      DHBleSdk.subscribeData(dataCallback)
      DHBleSdk.subscribeData(controlCallback)
      // The disposers are stored so the timeout or a later start can unsubscribe both callbacks.
      realtimeDataCallbacks[publicType] = mutableListOf(
        { DHBleSdk.dispose(dataCallback) },
        { DHBleSdk.dispose(controlCallback) },
      )

      sendMeasurementState(type, "starting")
      emitDebugLog("rw_realtime_start_command", mapOf("measurement" to publicType, "key" to key.toByte()))
      DHBleSdk.controlHealthDataJL(key.toByte(), 1.toByte())
      // A missing ack within 1.2 s is not a failure; the start continues with ack=false. Only an
      // explicit rejection returns false.
      startLatch.await(1_200L, TimeUnit.MILLISECONDS)
      if (startRejected.get()) {
        emitDebugLog(
          "rw_realtime_start_rejected",
          mapOf("measurement" to publicType, "key" to key.toByte(), "errorCode" to startErrorCode.get()),
        )
        return false
      }
      // The measurement is marked active even without an ack, so the timeout below can still stop
      // it.
      activeRealtimeMeasurements.add(publicType)
      sendMeasurementState(type, "started", mapOf("ack" to startAccepted.get()))
      emitDebugLog("rw_realtime_started", mapOf("measurement" to publicType, "key" to key.toByte(), "ack" to startAccepted.get()))
      val timeoutMs = when (type) {
        "blood_pressure" -> 70_000L
        "hrv" -> 90_000L
        else -> 45_000L
      }
      // This runs on the main looper; checkRealtimeTimeout decides whether the run is still due a
      // stop.
      mainHandler.postDelayed({
        checkRealtimeTimeout(this, type, publicType, key.toByte(), timeoutMs)
      }, timeoutMs)
      true
    } catch (e: Exception) {
      Log.e("RwBleController", "startRealtimeMeasurement failed", e)
      // An exception is reported as "failed", not "stopped", and the message falls back to the
      // exception's class name.
      sendMeasurementState(type, "failed", mapOf("reason" to "exception", "error" to (e.message ?: e.javaClass.simpleName)))
      false
    }
  }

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

    fun startFirmwareUpdate(url: String?, version: String?, accessToken: String?): Map<String, Any?> {
        val normalizedUrl = url?.trim().orEmpty()
        val targetVersion = version?.trim().orEmpty()
        if (normalizedUrl.isEmpty()) {
            return mapOf("success" to false, "message" to "固件下载地址为空")
        }
        val targetDevice = connectedState()
        val targetId = targetDevice?.id ?: currentDeviceId ?: prefs().getString(PREF_LAST_ID, "").orEmpty()
        val currentVersion = devices[targetId]?.firmwareVersion
            ?.takeIf(::isResolvableFirmwareVersion)
            ?: firmwareDiagnostics.snapshot(targetId)["currentVersion"]?.toString().orEmpty()
        firmwareDiagnostics.markOtaStarted(targetId, currentVersion, targetVersion)
        persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "started")
        emitDebugLog(
            "rw_firmware_diagnostics_ota_started",
            mapOf("id" to targetId, "previousVersion" to currentVersion, "targetVersion" to targetVersion),
        )
        updateFirmwareState(
            state = "downloading",
            progress = 1,
            latestVersion = targetVersion,
            firmwareUrl = normalizedUrl,
            message = "正在下载固件",
        )

        return try {
            val firmwareFile = downloadFirmwareFile(normalizedUrl, accessToken)
            updateFirmwareState("transferring", 5, targetVersion, normalizedUrl, "正在传输固件")
            val latch = CountDownLatch(1)
            val completed = AtomicBoolean(false)
            var failed = 0
            DHBleSdk.ringOtaWithFileData(
                firmwareFile.absolutePath,
                object : OnFileTransferCallback {
                    override fun onProgress(progress: Float) {
                        val percent = progressToPercent(progress).coerceIn(5, 99)
                        updateFirmwareState("transferring", percent, targetVersion, normalizedUrl, "正在升级固件")
                    }

                    override fun onFinish() {
                        completed.set(true)
                        firmwareDiagnostics.markOtaFinished(targetId, "success", "completed")
                        persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "success")
                        if (FirmwareDiagnosticsTracker.isKnownVersion(targetVersion)) {
                            firmwareDiagnostics.restoreVersion(targetId, targetVersion, System.currentTimeMillis(), "ota_target_assumed")
                            prefs().edit()
                                .putString(PREF_LAST_FIRMWARE, targetVersion)
                                .putString(PREF_LAST_FIRMWARE_SOURCE, "ota_target_assumed")
                                .putLong(PREF_LAST_FIRMWARE_UPDATED_AT_MS, System.currentTimeMillis())
                                .apply()
                        }
                        emitDebugLog(
                            "rw_firmware_diagnostics_ota_success",
                            mapOf("id" to targetId, "previousVersion" to currentVersion, "targetVersion" to targetVersion),
                        )
                        updateFirmwareState("completed", 100, targetVersion, normalizedUrl, "固件升级完成")
                        latch.countDown()
                    }

                    override fun onFail(code: Int) {
                        failed = code
                        val reason = "sdk_fail_$code"
                        firmwareDiagnostics.markOtaFinished(targetId, "failed", "transferring", reason)
                        persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "failed", "transferring", reason)
                        emitDebugLog(
                            "rw_firmware_diagnostics_ota_failed",
                            mapOf("id" to targetId, "stage" to "transferring", "reason" to reason),
                        )
                        updateFirmwareState("failed", 0, targetVersion, normalizedUrl, "固件升级失败：$code")
                        latch.countDown()
                    }
                },
            )
            latch.await(15, TimeUnit.MINUTES)
            val ok = completed.get()
            if (ok) {
                mapOf("success" to true, "completed" to true, "version" to targetVersion, "message" to "固件升级完成")
            } else {
                // No SDK failure code was reported, so the wait ran out.
                if (failed == 0) {
                    val reason = "timeout"
                    firmwareDiagnostics.markOtaFinished(targetId, "failed", "transferring", reason)
                    persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "failed", "transferring", reason)
                    emitDebugLog(
                        "rw_firmware_diagnostics_ota_failed",
                        mapOf("id" to targetId, "stage" to "transferring", "reason" to reason),
                    )
                    updateFirmwareState("failed", 0, targetVersion, normalizedUrl, "固件升级超时")
                }
                mapOf(
                    "success" to false,
                    "completed" to false,
                    "version" to targetVersion,
                    "message" to if (failed == 0) "固件升级超时" else "固件升级失败：$failed",
                )
            }
        } catch (error: Exception) {
            val reason = error.message ?: error.javaClass.simpleName
            firmwareDiagnostics.markOtaFinished(targetId, "failed", "downloading", reason)
            persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "failed", "downloading", reason)
            emitDebugLog(
                "rw_firmware_diagnostics_ota_failed",
                mapOf("id" to targetId, "stage" to "downloading", "reason" to reason),
            )
            updateFirmwareState("failed", 0, targetVersion, normalizedUrl, error.message ?: "固件升级失败")
            mapOf("success" to false, "completed" to false, "version" to targetVersion, "message" to (error.message ?: "固件升级失败"))
        }
    }

    fun resetFirmwareUpdateState(): Boolean {
        firmwareUpdateState = emptyMap()
        return true
    }

    private fun persistRwOtaDiagnostics(
        deviceId: String,
        previousVersion: String,
        targetVersion: String,
        outcome: String,
        failureStage: String = "",
        failureReason: String = "",
    ) {
        val now = System.currentTimeMillis()
        prefs().edit().apply {
            putString(PREF_FW_DIAG_OTA_PREVIOUS_VERSION, previousVersion)
            putString(PREF_FW_DIAG_OTA_TARGET_VERSION, targetVersion)
            putString(PREF_FW_DIAG_OTA_OUTCOME, outcome)
            putString(PREF_FW_DIAG_OTA_FAILURE_STAGE, failureStage)
            putString(PREF_FW_DIAG_OTA_FAILURE_REASON, failureReason)
            if (outcome == "started") {
                putLong(PREF_FW_DIAG_OTA_STARTED_AT_MS, now)
                putLong(PREF_FW_DIAG_OTA_ENDED_AT_MS, 0L)
            } else {
                putLong(PREF_FW_DIAG_OTA_ENDED_AT_MS, now)
            }
        }.apply()
    }

    private fun updateFirmwareState(
        state: String,
        progress: Int,
        latestVersion: String,
        firmwareUrl: String,
        message: String,
    ) {
        val payload = mapOf<String, Any?>(
            "type" to "firmware_update",
            "vendor" to "rw",
            "source" to "rw",
            "state" to state,
            "progress" to progress.coerceIn(0, 100),
            "latestVersion" to latestVersion,
            "version" to latestVersion,
            "url" to firmwareUrl,
            "message" to message,
            "updatedAt" to System.currentTimeMillis(),
        )
        firmwareUpdateState = payload
        sendEvent("firmware_update", payload)
    }

    @Throws(IOException::class)
    private fun downloadFirmwareFile(firmwareUrl: String, accessToken: String?): File {
        val firmwareDir = File(context.cacheDir, "rw_firmware").apply { mkdirs() }
        val outputFile = File(firmwareDir, "rw_ota_${System.currentTimeMillis()}.bin")
        val connection = (URL(firmwareUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            if (accessToken != null && accessToken.trim().isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer ${accessToken.trim()}")
            }
        }
        try {
            connection.inputStream.use { input ->
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            connection.disconnect()
        }
        if (!outputFile.exists() || outputFile.length() <= 0L) {
            throw IllegalStateException("\u9365\u8f70\u6b22\u93c2\u56e6\u6b22\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6")
        }
        return outputFile
    }

    private fun publicMeasurementType(type: String?): String {
        return if (type == "stress") "emotion_stress" else type.orEmpty()
    }

    fun listKnownDevices(): List<Map<String, Any?>> {
        return devices.values.map { state ->
            mapOf(
                "id" to state.id,
                "name" to state.name,
                "addressHint" to state.addressHint,
                "batteryPercent" to state.batteryPercent,
                "batteryCharging" to state.batteryCharging,
                "firmwareVersion" to state.firmwareVersion,
                "connected" to state.connected,
                "status" to state.status,
                "busy" to state.busy,
                "vendor" to "rw",
                "bleMac" to (state.bleMac ?: state.addressHint),
                "bleDeviceId" to state.bleDeviceId,
                "rawDataFlag" to state.rawDataFlag,
            )
        }
    }

    /**
     * The rw_ble method channel: maps Dart's method names onto the public functions above.
     * Calls that wait on the ring run on runOnBackground; every reply is posted to the main
     * thread.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val reply: (Any?) -> Unit = { value -> mainHandler.post { result.success(value) } }
        val background: (() -> Any?) -> Unit = { action ->
            runOnBackground {
                try {
                    reply(action())
                } catch (error: Throwable) {
                    mainHandler.post { result.error("RW_NATIVE_ERROR", error.message, error.toString()) }
                }
            }
        }
        fun str(key: String): String? = call.argument<String>(key)
        fun int(key: String): Int? = call.argument<Number>(key)?.toInt()
        try {
            when (call.method) {
                "scan" -> background {
                    val scan = scan(call.argument<Number>("timeoutMs")?.toLong() ?: 10_000L)
                    mapOf("ok" to scan.ok, "reason" to scan.reason)
                }
                "stopScan" -> {
                    stopScan()
                    reply(true)
                }
                "connect", "connectApi" -> {
                    val id = str("id") ?: str("addressHint") ?: ""
                    reply(
                        connectApi(
                            id = id,
                            name = str("name") ?: "SY02",
                            addressHint = str("addressHint") ?: id,
                            userInitiated = call.argument<Boolean>("userInitiated") != false,
                            bleMac = str("bleMac") ?: "",
                            bleDeviceId = str("bleDeviceId") ?: "",
                            rawDataFlag = str("rawDataFlag") ?: "",
                            allowPersistedDirectFallback = call.argument<Boolean>("allowPersistedDirectFallback") == true,
                        )
                    )
                }
                "disconnect", "disconnectForSwitching" -> {
                    disconnect(str("id") ?: currentDeviceId.orEmpty(), call.method == "disconnect")
                    reply(true)
                }
                "setAutoReconnectPolicy" -> reply(
                    setAutoReconnectPolicy(
                        call.argument<Boolean>("enabled") == true,
                        call.argument<Boolean>("manualDisconnectHold") == true,
                    )
                )
                "suppressAutoReconnectForSwitching" -> reply(suppressAutoReconnectForSwitching())
                "ensureAutoReconnect" -> reply(restoreLastConnectedFromNativePrefs(str("reason") ?: "flutter"))
                "startDeviceGuardian" -> reply(startDeviceGuardian())
                "refreshDeviceGuardian" -> reply(refreshDeviceGuardian())
                "stopDeviceGuardian" -> reply(stopDeviceGuardian())
                "handleForegroundResume" -> background { handleForegroundResume(str("reason") ?: "foreground_resume") }
                "validateInteractiveMeasurementConnection" -> background {
                    validateInteractiveMeasurementConnection(str("reason") ?: "measurement")
                }
                "prepareRemoteMeasurement" -> background { prepareRemoteMeasurement(str("reason") ?: "remote_measurement") }
                "finishRemoteMeasurement" -> background {
                    finishRemoteMeasurement(str("reason") ?: "remote_measurement_finished")
                }
                "ensureBackgroundSyncConnection" -> background {
                    ensureBackgroundSyncConnection(
                        str("reason") ?: "background_sync",
                        call.argument<Number>("waitTimeoutMs")?.toLong() ?: 12_000L,
                    )
                }
                "releaseBackgroundSyncLease" -> reply(releaseBackgroundSyncLease(str("leaseId") ?: ""))
                "triggerHistorySync" -> background { syncAllData(this, call.argument<Boolean>("allowRecentCompletion") == true) }
                "getTodaySummary" -> reply(getTodaySummary())
                "getHeartRateSeries" -> reply(getHeartRateSeries(int("hoursBack") ?: 24))
                "getSpO2Series" -> reply(getSpO2Series(int("hoursBack") ?: 24))
                "getBloodPressureSeries" -> reply(getBloodPressureSeries(int("hoursBack") ?: 24))
                "getTemperatureSeries" -> reply(getTemperatureSeries(int("hoursBack") ?: 24))
                "getEmotionStressSeries" -> reply(getEmotionStressSeries(int("hoursBack") ?: 24))
                "getHrvSeries" -> reply(getHrvSeries(int("hoursBack") ?: 24))
                "getLastNightSleep" -> reply(getLastNightSleep())
                "getSleepHistory" -> reply(getSleepHistory(int("daysBack") ?: 7))
                "getStepsHistory" -> reply(getStepsHistory(int("daysBack") ?: 30))
                "getBattery" -> background { getBattery() }
                "getFirmwareVersion", "requestFirmwareVersion" -> background { getFirmwareVersion() }
                "findRing" -> background { findRing() }
                "setMuslimCountSwitch" -> background { setMuslimCountSwitch(call.argument<Boolean>("enabled") == true) }
                "setMuslimTimeDisplayMode" -> background { setMuslimTimeDisplayMode(int("mode") ?: 0) }
                "getAutoDetectSnapshot" -> background { getAutoDetectSnapshot() }
                "getAutoDetectIntervalMinutes" -> reply(getAutoDetectIntervalMinutes())
                "setAutoDetectIntervalMinutes" -> reply(setAutoDetectIntervalMinutes(int("minutes") ?: 30))
                "setMetricIntervalMinutes" -> background {
                    setMetricInterval(str("metricType") ?: "", int("minutes") ?: 30, call.argument<Boolean>("enabled") != false)
                }
                "isRealtimeMeasurementSupported" -> reply(isRealtimeMeasurementSupported(str("measurement") ?: ""))
                "getActiveRealtimeMeasurements" -> reply(getActiveRealtimeMeasurements())
                "startRealtimeHeartRate" -> background { startRealtimeMeasurement("heart_rate") }
                "stopRealtimeHeartRate" -> background { stopRealtimeMeasurement("heart_rate") }
                "startRealtimeBloodPressure" -> background { startRealtimeMeasurement("blood_pressure") }
                "stopRealtimeBloodPressure" -> background { stopRealtimeMeasurement("blood_pressure") }
                "startRealtimeSpO2" -> background { startRealtimeMeasurement("spo2") }
                "stopRealtimeSpO2" -> background { stopRealtimeMeasurement("spo2") }
                "startRealtimeEmotionStress" -> background { startRealtimeMeasurement("stress") }
                "stopRealtimeEmotionStress" -> background { stopRealtimeMeasurement("stress") }
                "startRealtimeHrv" -> background { startRealtimeMeasurement("hrv") }
                "stopRealtimeHrv" -> background { stopRealtimeMeasurement("hrv") }
                "startRealtimeBloodSugar" -> background { startRealtimeMeasurement("blood_sugar") }
                "stopRealtimeBloodSugar" -> background { stopRealtimeMeasurement("blood_sugar") }
                "unbindDevice" -> unbindDevice { outcome -> reply(outcome) }
                "restoreFactorySettings" -> restoreFactorySettings { outcome -> reply(outcome) }
                "clearAllPersistedBleState" -> reply(clearAllPersistedBleState())
                "listKnownDevices" -> reply(listKnownDevices())
                "getDiagnosticsSnapshot" -> reply(getDiagnosticsSnapshot())
                "startFirmwareUpdate" -> background { startFirmwareUpdate(str("url"), str("version"), str("accessToken")) }
                "getFirmwareUpdateState" -> reply(firmwareUpdateState)
                "resetFirmwareUpdateState" -> reply(resetFirmwareUpdateState())
                "refreshResidentNotificationFromFlutter" -> {
                    refreshResidentNotificationFromFlutter(str("id") ?: "", str("name") ?: "", int("batteryPercent"))
                    reply(true)
                }
                else -> result.notImplemented()
            }
        } catch (error: Throwable) {
            result.error("RW_NATIVE_ERROR", error.message, error.toString())
        }
    }

    fun runOnBackground(action: () -> Unit) {
        backgroundExecutor.execute(action)
    }

    fun runOnBackgroundWithResult(action: () -> Boolean, callback: (Boolean) -> Unit) {
        backgroundExecutor.execute {
            val ok = try {
                action()
            } catch (error: Throwable) {
                emitDebugLog("rw_background_action_failed", mapOf("error" to (error.message ?: error.javaClass.simpleName)))
                false
            }
            mainHandler.post { callback(ok) }
        }
    }

    private fun batteryRetryDelayMs(attempt: Int): Long = when (attempt) {
        1 -> 600L
        2 -> 1_200L
        else -> 2_000L
    }

    // An RSSI of 0 means no reading is available.
    private fun isWeakAutoReconnectSignal(rssi: Int): Boolean {
        return rssi != 0 && rssi <= RW_WEAK_SIGNAL_RSSI
    }

    // The SDK reports progress either as a fraction (0..1) or as a percentage.
    private fun progressToPercent(progress: Float): Int {
        return if (progress <= 1f) (progress * 100f).toInt() else progress.toInt()
    }

	private data class RwSyncBatchStats(
		var steps: Int = 0,
		var sleep: Int = 0,
		var heartRate: Int = 0,
		var bloodPressure: Int = 0,
		var spo2: Int = 0,
		var hrv: Int = 0,
		var stress: Int = 0,
		var temperature: Int = 0,
		var bloodSugar: Int = 0,
		var muslimCount: Int = 0,
	)

	data class ScanResult(val ok: Boolean, val reason: String)

	/**
	 * Forwards health-sync callbacks to the controller on its executor, dropping those
	 * that no longer belong to the current sync attempt.
	 */
	private inner class Sy02AttemptSyncCallback(
		private val session: Int,
		private val attemptToken: Int,
	) : HealthDataSyncCallback {
		private fun dispatch(block: RwBleController.() -> Unit) {
			// The staleness check runs when the task executes, not when the SDK calls in, so a
			// callback queued before a newer attempt started is still dropped.
			executor.execute {
				if (!isCurrentSy02SyncAttempt(
						callbackSession = session,
						currentSession = syncSessionId,
						callbackToken = attemptToken,
						currentToken = sy02SyncAttemptToken,
						active = rwHistoryBulkSyncActive,
						terminalSent = syncTerminalSent,
					)
				) {
					// The logged currentToken is the one read at drop time, which may differ from
					// the token when the callback arrived.
					emitDebugLog(
						"rw_sync_callback_ignored_stale_attempt",
						mapOf(
							"session" to session,
							"attemptToken" to attemptToken,
							"currentToken" to sy02SyncAttemptToken,
						),
					)
					// Returning here means a stale callback never reaches the controller, so it
					// cannot change progress, data or terminal state.
					return@execute
				}
				// Invoked with the outer instance as receiver so the block acts on the controller.
				block(this@RwBleController)
			}
		}

		override fun onSyncProgress(progress: Int) {
			// The lambda's receiver is the controller, so this resolves to the controller's own
			// handler rather than recursing into this wrapper; the same holds for every override
			// below.
			dispatch { onSyncProgress(progress) }
		}

		override fun onSyncFinish() {
			dispatch { onSyncFinish() }
		}

		override fun onSyncError(error: Int) {
			dispatch { onSyncError(error) }
		}

		override fun onSyncStep(data: List<StepSyncBean>?) {
			dispatch { onSyncStep(data) }
		}

		override fun onSyncSleep(data: List<SleepSyncBean>?) {
			dispatch { onSyncSleep(data) }
		}

		override fun onSyncHr(data: List<HeartRateSyncBean>?) {
			dispatch { onSyncHr(data) }
		}

		override fun onSyncBp(data: List<BloodPressSyncBean>?) {
			dispatch { onSyncBp(data) }
		}

		override fun onSyncBo(data: List<BloodOxySyncBean>?) {
			dispatch { onSyncBo(data) }
		}

		override fun onSyncHrv(data: List<HrvSyncBean>?) {
			dispatch { onSyncHrv(data) }
		}

		override fun onSyncPressure(data: List<PressureSyncBean>?) {
			dispatch { onSyncPressure(data) }
		}

		override fun onSyncBloodSugar(data: List<BloodSugarSyncBean>?) {
			dispatch { onSyncBloodSugar(data) }
		}

		override fun onSyncMuslimCount(data: List<MuslimCountSyncBean>?) {
			dispatch { onSyncMuslimCount(data) }
		}

		override fun onSyncBreath(data: List<BreatheSyncBean>?) {
			dispatch { onSyncBreath(data) }
		}

		override fun onSyncTemp(data: List<BodyTempSyncBean>?) {
			dispatch { onSyncTemp(data) }
		}
	}
}
