/*
 * Drives one SR09 ring through a bound remote SDK service: scanning, connecting, realtime and
 * automatic measurements, history download and firmware update. SDK callbacks are turned into flat
 * map events for an event sink, and device-state changes also go to a UI sink. Public calls either
 * use the service directly or queue work on a single-threaded command executor, and several
 * callbacks hand their follow-up work to that same executor. History sync works through a queue of
 * per-day requests one at a time; each request ends on an end callback, an exception or a timeout,
 * and a token counter tells whether a timeout is stale. Automatic-measurement settings are written
 * as raw frames, confirmed by a matching echo through a latch, persisted in shared preferences
 * with a per-device fingerprint, and replayed once per connection generation, while a main-looper
 * guardian reconnects to the persisted target or probes the battery.
 */
package com.lormevia.app.lormevia_app.sr09

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lormevia.app.lormevia_app.backgroundGuardianDelayMs
import com.lormevia.app.lormevia_app.shouldRunBackgroundBatteryProbe
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Firmware downloads run on their own executor, so a slow transfer does not hold up the commands
 * queued on the command executor.
 */
class Sr09BleController(context: Context) {
    private val appContext: Context = context.applicationContext
    /**
     * Used here only to bind the remote service in ensureService.
     */
    private val sdk = Sr09SdkClient(appContext)
    /**
     * Connection-state handling, history steps and automatic-config replay run here one after
     * another. Blocking calls such as setMetricInterval wait on this thread while the echo
     * callback releases them.
     */
    private val commandExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val transferExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler for every delayed action: the scan timeout, history request timeouts,
     * guardian runs, combined-owner release, replay retries and the re-probe after a firmware
     * update.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by startScan. The previous copy is removed before reposting, so only one timeout is
     * pending at a time.
     */
    private val scanTimeoutRunnable = Runnable { stopScan() }
    /**
     * Keyed by normalized address. Entries come from scan results, connect, the persisted target
     * and connection-state callbacks, and are removed only by clearAllPersistedBleState.
     */
    private val devices = ConcurrentHashMap<String, Sr09DeviceState>()
    /**
     * Realtime and history samples share these lists. addScalar trims them to MAX_SERIES_SIZE
     * entries.
     */
    private val heartRate = CopyOnWriteArrayList<Sr09ScalarSample>()
    private val spo2 = CopyOnWriteArrayList<Sr09ScalarSample>()
    private val temperature = CopyOnWriteArrayList<Sr09ScalarSample>()
    private val bloodPressure = CopyOnWriteArrayList<Sr09BloodPressureSample>()
    /**
     * Keyed by the epoch second of local midnight. Values are merged with max, so a lower report
     * for the same day never lowers the count.
     */
    private val stepsByDay = ConcurrentHashMap<Long, Int>()
    /**
     * Filled by sleep history packets and read only through buildSleepSummaries.
     */
    private val sleepPoints = CopyOnWriteArrayList<Sr09SleepPoint>()
    /**
     * Iterating a synchronized set needs its own monitor, so snapshots are taken inside
     * synchronized(activeMeasurements).
     */
    private val activeMeasurements = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * ArrayDeque is not thread-safe. Every access in this class is made under this object's
     * monitor, and the same monitor guards the compare-and-clear of activeHistoryRequest in
     * completeHistoryRequest.
     */
    private val historyQueue = ArrayDeque<Sr09HistoryRequest>()
    /**
     * Counts history packets from both day data and offline oxygen. It is reset when a sync starts
     * and reported in history_sync_done.
     */
    private val packetCount = AtomicInteger(0)
    /**
     * Holds at most TRACE_LIMIT lines, oldest first. Guarded by its own monitor.
     */
    private val trace = ArrayDeque<String>()
    /**
     * Holds the persisted target device, per-metric intervals and flags, the global interval and
     * the confirmed config fingerprints. clearAllPersistedBleState wipes all of them at once.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One in-flight raw config write per metric. Its latch is released by a matching echo, a
     * transport failure, a disconnect, or a newer write for the same metric.
     */
    private val pendingAutoConfigs = ConcurrentHashMap<String, PendingAutoConfig>()

    /**
     * Receives every event, including device-state payloads.
     */
    @Volatile private var eventSink: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Receives only the payloads built by emitDeviceState.
     */
    @Volatile private var uiSink: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Null until a bind succeeds, and set back to null when the service disconnects.
     */
    @Volatile private var service: IRemoteService? = null
    /**
     * Written by the auth callback and by service disconnect. In this class it is read only for
     * diagnostics.
     */
    @Volatile private var authorized = false
    @Volatile private var scanning = false
    /**
     * The device treated as current. It is restored from prefs at construction and set when a
     * connected state arrives; currentState and emit key off it.
     */
    @Volatile private var currentId: String? = null
    /**
     * Holds (name, normalized id) from connect until the connected state arrives, the SDK refuses,
     * or disconnect clears it. handleConnectionState picks this id first.
     */
    @Volatile private var pendingConnect: Pair<String, String>? = null
    /**
     * While true, reconnectPersisted refuses, so neither the guardian nor resume reconnects.
     * connect and clearManualDisconnectHold reset it.
     */
    @Volatile private var manualDisconnectHold = false
    @Volatile private var autoReconnectEnabled = true
    /**
     * Checked at the start of each guardian run and by scheduleGuardian, so clearing it stops the
     * loop after at most one more run.
     */
    @Volatile private var guardianEnabled = false
    /**
     * Number of reconnect requests issued while still disconnected, capped at 4. It is the backoff
     * input to backgroundGuardianDelayMs.
     */
    @Volatile private var guardianReconnectFailureCount = 0
    /**
     * Time of the last battery request in epoch milliseconds. It is compared by
     * shouldRunBackgroundBatteryProbe.
     */
    @Volatile private var lastGuardianBatteryProbeAtMs = 0L
    /**
     * True from the start of a sync until it finishes or a remote measurement pauses it.
     */
    @Volatile private var historyActive = false
    /**
     * The request waiting for its end callback. Null between requests and while a sync is paused.
     */
    @Volatile private var activeHistoryRequest: Sr09HistoryRequest? = null
    /**
     * Reported in history events so listeners can tell a full manual sync from an incremental one.
     */
    @Volatile private var historyMode = HISTORY_MODE_INCREMENTAL
    /**
     * Number of requests in the current plan. It is the denominator of the progress percentage.
     */
    @Volatile private var historyTotalRequests = 0
    @Volatile private var historyCompletedRequests = 0
    /**
     * Bumped on every request start, completion, pause and finish. A delayed timeout acts only if
     * the token is still the one it captured.
     */
    @Volatile private var historyToken = 0
    /**
     * Set when prepareRemoteMeasurement pauses a running sync. finishRemoteMeasurement reads and
     * clears it.
     */
    @Volatile private var historyPausedForRemote = false
    // SpO2 and blood pressure share the same sensor mode; only one metric may own it at a time.
    @Volatile private var combinedMeasurementOwner: String? = null
    /**
     * Incremented only when a device goes from not connected to connected. Replay bookkeeping is
     * tied to this value.
     */
    @Volatile private var connectionGeneration = 0
    /**
     * The generation whose replay attempts are being counted; -1 means none yet.
     */
    @Volatile private var autoReplayGeneration = -1
    /**
     * The generation whose replay confirmed every metric. Further replays in that generation
     * return at once.
     */
    @Volatile private var autoReplaySucceededGeneration = -1
    /**
     * Replay attempts made in autoReplayGeneration, capped at AUTO_REPLAY_MAX_ATTEMPTS.
     */
    @Volatile private var autoReplayAttempts = 0
    /**
     * Default value until the band-function callback arrives. It decides which metrics and history
     * requests are offered.
     */
    @Volatile private var capabilities = Sr09Capabilities()
    /**
     * The latest firmware-update state. It is always replaced as a whole map, never changed in
     * place.
     */
    @Volatile private var otaState: Map<String, Any?> = idleOtaState()

    /**
     * Connection changes and capability follow-ups are handed to commandExecutor. The other
     * callbacks update state and emit on whatever thread delivers them.
     */
    private val callback = object : Sr09ServiceCallbackAdapter() {
        override fun onAuthSdkResult(errorCode: Int) {
            // Only the exact code AUTH_OK (200) counts as authorized.
            authorized = errorCode == AUTH_OK
            record("auth result=$errorCode authorized=$authorized")
            emit("sdk_auth", mapOf("ok" to authorized, "code" to errorCode))
        }

        override fun onScanCallback(
            deviceName: String?,
            deviceMacAddress: String?,
            rssi: Int,
            version: String?,
            customerId: String?,
            deviceId: String?,
            bindFlag: String?,
            bindState: String?,
            serviceData: String?,
        ) {
            // Devices not identified as SR09 by name, or with an address that normalizes to blank,
            // are dropped before any state is created.
            if (!Sr09DeviceIdentity.isSr09(deviceName)) return
            val normalized = Sr09DeviceIdentity.normalizeAddress(deviceMacAddress)
            if (normalized.isBlank()) return
            // An existing entry keeps its battery and firmware fields across repeated scan
            // results. Only the name and rssi are refreshed.
            val state = devices.computeIfAbsent(normalized) {
                Sr09DeviceState(id = normalized, address = normalized)
            }
            // The name is always set to "SR09", whatever name the device advertised.
            state.name = "SR09"
            state.rssi = rssi
            emitDeviceState(state, "scan_result")
        }

        override fun onConnectStateChanged(state: Int) {
            // Moved to commandExecutor so connection transitions run in order with the other
            // queued commands.
            commandExecutor.execute { handleConnectionState(state) }
        }

        override fun onGetDeviceBatery(battery: Int, charging: Int) {
            // Ignored when there is no current device.
            val current = currentState() ?: return
            // A reading outside 0..100 keeps the previous percent, but the charging flag is still
            // updated.
            if (battery in 0..100) current.batteryPercent = battery
            current.batteryCharging = charging == 1
            emitDeviceState(current)
            emit("battery_updated", mapOf(
                "id" to current.id,
                "batteryPercent" to current.batteryPercent,
                "batteryCharging" to current.batteryCharging,
            ))
        }

        override fun onGetDeviceInfo(
            version: Int,
            deviceMacAddress: String?,
            vendorCode: String?,
            productCode: String?,
            crcResult: Int,
        ) {
            val current = currentState() ?: return
            // Takes the numeric version when positive, otherwise the trimmed product code,
            // otherwise "-". For example, version 0 with product code "  " gives "-".
            current.firmwareVersion = version
                .takeIf { it > 0 }
                ?.toString()
                ?: productCode?.trim().orEmpty().ifBlank { "-" }
            emitDeviceState(current)
            emit("capability_probe", mapOf(
                "firmwareVersion" to current.firmwareVersion,
                "vendorCode" to vendorCode,
                "productCode" to productCode,
                "crcValid" to (crcResult == 1),
            ))
        }

        override fun onGetBandFunction(result: Int, values: BooleanArray?) {
            // Replacing capabilities changes getSupportedAutoMetrics, because temperature depends
            // on it. That is why the replay is queued after the replacement.
            capabilities = Sr09Capabilities.fromBandFunction(result, values)
            record("capabilities result=$result metrics=${capabilities.supportedProjectMetrics()}")
            emit("capabilities", capabilities.toMap())
            commandExecutor.execute { replayAutomaticMeasurementSettings() }
        }

        override fun setAutoHeartMode(result: Int) {
            // Logged only. Automatic heart-rate settings go through the raw config path instead.
            record("legacy automatic heart callback ignored result=$result")
        }

        override fun onGetCurSportData(
            type: Int,
            timestamp: Long,
            step: Int,
            calories: Int,
            distance: Int,
            sleepTime: Int,
            totalRunningTime: Int,
            stepTime: Int,
        ) {
            // Only type 0 with a non-negative step count is used.
            if (type != 0 || step < 0) return
            val ts = normalizedEpochSec(timestamp)
            val day = dayStartSec(ts)
            // If the day already holds 5200 steps and 4800 arrives, 5200 is kept.
            stepsByDay.merge(day, step) { old, newValue -> max(old, newValue) }
            emitHealth("steps_updated", ts, mapOf(
                "steps" to step,
                "distance" to distance,
                "calories" to calories,
            ))
        }

        override fun onGetSenserData(result: Int, timestamp: Long, heartrate: Int, sleepStatus: Int) {
            // Needs result 1 and a heart rate in 25..240 bpm. Anything else is dropped without a
            // trace line.
            if (result != 1 || heartrate !in 25..240) return
            addScalar(heartRate, normalizedEpochSec(timestamp), heartrate)
            emitHealth("heart_rate", normalizedEpochSec(timestamp), mapOf(
                "bpm" to heartrate,
                "realtime" to true,
            ))
        }

        override fun onReceiveSensorData(
            heartrate: Int,
            systolic: Int,
            diastolic: Int,
            oxygen: Int,
            fatigue: Int,
        ) {
            // While spo2 owns the shared mode, only the oxygen field is read from the combined
            // packet. Heart rate, blood pressure and fatigue are ignored.
            if (combinedMeasurementOwner == "spo2") {
                captureRealtimeSpO2(oxygen, "combined_blood_pressure")
                return
            }
            // The packet has no timestamp, so the phone clock is used for every field.
            val ts = nowSec()
            if (heartrate in 25..240) {
                addScalar(heartRate, ts, heartrate)
                emitHealth("heart_rate", ts, mapOf("bpm" to heartrate, "realtime" to true))
            }
            // Both values must be in range. One valid value alone is not stored.
            if (systolic in 40..260 && diastolic in 30..200) {
                addBloodPressure(ts, systolic, diastolic)
                emitHealth("blood_pressure", ts, mapOf(
                    "systolic" to systolic,
                    "diastolic" to diastolic,
                    "realtime" to true,
                ))
            }
            if (oxygen in 1..100) {
                addScalar(spo2, ts, oxygen)
                emitHealth("spo2", ts, mapOf("percent" to oxygen, "realtime" to true))
            }
            // Fatigue is emitted only. It is not kept in any series.
            if (fatigue in 0..100) {
                emit("sr09_extra_measurement", mapOf("metric" to "fatigue", "value" to fatigue, "ts" to ts))
            }
        }

        override fun onReceiveSensorOxygenData(oxygen: Int) {
            captureRealtimeSpO2(oxygen, "standalone_oxygen")
        }

        override fun onGetTemperatureData(surfaceTemp: Int, bodyTemp: Int) {
            // The body reading is preferred and the surface reading is the fallback. When neither
            // normalizes, the callback is dropped.
            val celsius = normalizeSr09Temperature(bodyTemp)
                ?: normalizeSr09Temperature(surfaceTemp)
                ?: return
            val ts = nowSec()
            addScalar(temperature, ts, celsius)
            emitHealth("temperature", ts, mapOf("celsius" to celsius, "realtime" to true))
        }

        override fun onSensorStateChange(type: Int, state: Int) {
            val owner = combinedMeasurementOwner
            // Type 1 maps to heart rate and type 2 to whichever metric owns the combined mode.
            // Other types, or type 2 with no owner, emit nothing.
            val types = when (type) {
                1 -> listOf("heart_rate")
                2 -> listOfNotNull(owner)
                else -> emptyList()
            }
            types.forEach { metric ->
                if (state == 0) activeMeasurements.remove(metric)
                // Any state other than 1 is reported as stopped, but only state 0 removes the
                // metric from the active set.
                emitMeasurementState(metric, if (state == 1) "started" else "stopped")
            }
            // The owner is released after a delay and only if it was not restarted in the
            // meantime.
            if (type == 2 && state == 0 && owner != null) {
                scheduleCombinedOwnerRelease(owner)
            }
        }

        override fun onTemperatureModeChange(enable: Int) {
            // Only enable 0 removes the metric. Any value other than 1 is reported as stopped.
            if (enable == 0) activeMeasurements.remove("temperature")
            emitMeasurementState("temperature", if (enable == 1) "started" else "stopped")
        }

        override fun onCharacteristicWrite(uuid: String?, bytes: ByteArray?, status: Int) {
            // metric is non-null only for commands that belong to automatic-measurement configs.
            // Other raw writes are just logged.
            val command = Sr09RawProtocol.commandOf(bytes)
            val metric = Sr09AutomaticMeasurementProtocol.metricForCommand(command)
            record("raw write uuid=$uuid command=$command status=$status")
            metric?.let { item ->
                emit("automatic_measurement_config", mapOf(
                    "metric" to item,
                    "command" to command,
                    "status" to status,
                    "phase" to "transport",
                ))
            }
            // A failed transport status fails the waiting write at once instead of leaving it
            // until the ack timeout.
            if (status != 0 && metric != null) {
                completePendingAutoConfig(metric, false, "transport_status=$status")
            }
        }

        override fun onCharacteristicChanged(uuid: String?, bytes: ByteArray?) {
            val command = Sr09RawProtocol.commandOf(bytes)
            val metric = Sr09AutomaticMeasurementProtocol.metricForCommand(command)
            if (metric != null) {
                // A reply for a metric with no write in flight is ignored.
                val pending = pendingAutoConfigs[metric]
                if (pending != null) {
                    // A pending write with no expected reply, or a reply that does not match,
                    // counts as no match. The latch then stays closed until the timeout.
                    val matches = pending.expectedReply?.let { expected ->
                        Sr09AutomaticMeasurementProtocol.isReply(expected, bytes)
                    } == true
                    record("raw reply uuid=$uuid command=$command metric=$metric matches=$matches")
                    if (matches) completePendingAutoConfig(metric, true, "protocol_echo")
                }
            }
        }

        // The type selects the history stream. Sleep reuses the step field as a 0..100 quality,
        // and temperature tries the heartrate field before the step field.
        override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {
            val ts = normalizedEpochSec(timestamp)
            when (type) {
                HISTORY_STEPS -> if (step >= 0) {
                    val day = dayStartSec(ts)
                    stepsByDay.merge(day, step) { old, newValue -> max(old, newValue) }
                    emitHealth("steps_updated", ts, mapOf("steps" to step, "realtime" to false))
                }
                HISTORY_SLEEP -> if (step in 0..100) {
                    // Sleep points are not emitted one by one. They are summarised later by
                    // buildSleepSummaries.
                    sleepPoints += Sr09SleepPoint(ts, step)
                }
                HISTORY_HEART_RATE -> if (heartrate in 25..240) {
                    addScalar(heartRate, ts, heartrate)
                    emitHealth("heart_rate", ts, mapOf("bpm" to heartrate, "realtime" to false))
                }
                HISTORY_TEMPERATURE -> {
                    val value = normalizeSr09Temperature(heartrate) ?: normalizeSr09Temperature(step)
                    if (value != null) {
                        addScalar(temperature, ts, value)
                        emitHealth("temperature", ts, mapOf("celsius" to value, "realtime" to false))
                    }
                }
            }
            // Counted for every packet, including unknown types and rejected values.
            packetCount.incrementAndGet()
        }

        override fun onGetDataByDayEnd(type: Int, timestamp: Long) {
            val request = activeHistoryRequest
            record("history end callbackType=$type active=${request?.label} day=${request?.day}")
            // An end of a type the active request does not accept is only logged.
            if (request?.acceptsEndType(type) == true) {
                completeHistoryRequest(request, "callback_type_$type")
            }
        }

        override fun onGetOxygenOfflineData(timestamp: Long, value: Int) {
            if (value in 1..100) {
                val ts = normalizedEpochSec(timestamp)
                addScalar(spo2, ts, value)
                packetCount.incrementAndGet()
                emitHealth("spo2", ts, mapOf("percent" to value, "realtime" to false))
            }
        }

        override fun onGetOxygenOfflineDataEnd(timestamp: Long) {
            val request = activeHistoryRequest
            // Ends only a SpO2 request. An oxygen end that arrives during another request is
            // ignored.
            if (request?.kind == Sr09HistoryKind.SPO2) {
                completeHistoryRequest(request, "oxygen_end")
            }
        }

        override fun onGetDeviceRssi(rssi: Int) {
            currentState()?.rssi = rssi
            emit("rssi", mapOf("rssi" to rssi))
        }

        override fun onGetOtaInfo(isUpdate: Boolean, info: String?, path: String?) {
            // Resets progress to 0 and records whether the device reports an update.
            otaState = mapOf(
                "state" to if (isUpdate) "available" else "idle",
                "isUpdate" to isUpdate,
                "version" to info,
                "path" to path,
                "progress" to 0,
            )
            emit("firmware_update", otaState)
        }

        override fun onGetOtaUpdate(step: Int, progress: Int) {
            // 100 means completed. A value above 100 means failed and is reported as errorCode,
            // with progress clamped to 100. For example, 105 gives state failed, progress 100 and
            // errorCode 105.
            val terminal = progress == 100 || progress > 100
            otaState = mapOf(
                "state" to when {
                    progress == 100 -> "completed"
                    progress > 100 -> "failed"
                    else -> "updating"
                },
                "step" to step,
                "progress" to progress.coerceIn(0, 100),
                "errorCode" to progress.takeIf { it > 100 },
            )
            emit("firmware_update", otaState)
            // Two seconds after completion the device info is requested again, so onGetDeviceInfo
            // refreshes firmwareVersion.
            if (terminal && progress == 100) {
                handler.postDelayed({ probeDeviceInfo() }, 2000)
            }
        }
    }

    /**
     * Each run schedules the next one unless the guardian is disabled. When connected, it resets
     * the failure count and probes the battery if shouldRunBackgroundBatteryProbe allows. When
     * disconnected and reconnect is allowed, it issues a reconnect.
     */
    private val guardianRunnable = Runnable {
        if (!guardianEnabled) return@Runnable
        val connected = isConnected()
        if (connected) {
            guardianReconnectFailureCount = 0
            val now = System.currentTimeMillis()
            if (shouldRunBackgroundBatteryProbe(now, lastGuardianBatteryProbeAtMs)) {
                probeBattery(now)
            }
        } else if (autoReconnectEnabled && !manualDisconnectHold) {
            if (reconnectPersisted("guardian")) {
                // Counts only reconnects that connect accepted. Three disconnected runs give 1, 2,
                // 3, and after that the count stays at 4.
                guardianReconnectFailureCount = (guardianReconnectFailureCount + 1)
                    .coerceAtMost(4)
            }
        }
        val delay = backgroundGuardianDelayMs(
            connected,
            guardianReconnectFailureCount,
        ).also {
            record("guardian scheduled connected=$connected failures=$guardianReconnectFailureCount delayMs=$it")
        }
        // The delay comes from the connection state and the failure count. scheduleGuardian drops
        // any pending copy before posting.
        scheduleGuardian(delay)
    }

    init {
        // Restoring here means currentId and its device entry exist before any connection.
        restorePersistedTarget()
    }

    fun setEventSink(sink: ((Map<String, Any?>) -> Unit)?) {
        eventSink = sink
    }

    fun setUiStatusSink(sink: ((Map<String, Any?>) -> Unit)?) {
        uiSink = sink
    }

    /**
     * Sorted by id so the order is stable between calls.
     */
    fun listKnownDevices(): List<Map<String, Any?>> =
        devices.values.sortedBy { it.id }.map(::deviceMap)

    /**
     * Empty map when there is no current device.
     */
    fun getUiConnectionSnapshot(): Map<String, Any?> = currentState()?.let(::deviceMap).orEmpty()

    fun startScan(timeoutMs: Long): Map<String, Any> {
        // Set before the service call. Any refusal later clears it through stopScan.
        scanning = true
        // The SDK's code: AUTH_OK when the scan started, its refusal code otherwise. A scan that
        // waits for the service to bind reports a refusal through scan_state only.
        var code = AUTH_OK
        // With a bound service the action runs inside this call, so code holds the SDK's answer.
        // Otherwise it runs after binding and code stays AUTH_OK here.
        ensureService { remote ->
            runCatching {
                remote.setScanMode(2)
                code = remote.scanDevice(true)
                record("scan start timeoutMs=$timeoutMs code=$code")
            }.onFailure {
                code = -1
                record("scan start failed=${it.message}")
            }
            // stopScan clears the flag and emits stopped, so listeners see a refused scan end.
            if (code != AUTH_OK) stopScan()
        }
        if (code != AUTH_OK) return mapOf("ok" to false, "code" to code)
        // Restarting a scan replaces the pending timeout rather than adding a second one.
        handler.removeCallbacks(scanTimeoutRunnable)
        // The timeout is clamped to 1..30 seconds. For example, 500 becomes 1000 and 60000 becomes
        // 30000.
        handler.postDelayed(scanTimeoutRunnable, timeoutMs.coerceIn(1000L, 30000L))
        emit("scan_state", mapOf("state" to "started"))
        return mapOf("ok" to true)
    }

    fun stopScan(): Boolean {
        scanning = false
        // Does nothing when unbound, and call failures are swallowed. It always reports success.
        runCatching { service?.scanDevice(false) }
        emit("scan_state", mapOf("state" to "stopped"))
        return true
    }

    /**
     * An explicit connect lifts a manual hold and turns auto-reconnect back on. The device is
     * shown as connecting before the SDK is called.
     */
    fun connect(id: String, name: String = "SR09"): Boolean {
        val normalized = Sr09DeviceIdentity.normalizeAddress(id)
        if (normalized.isBlank()) return false
        manualDisconnectHold = false
        autoReconnectEnabled = true
        pendingConnect = name to normalized
        // Connecting to an address that was never scanned creates its entry here.
        val state = devices.computeIfAbsent(normalized) { Sr09DeviceState(normalized) }
        state.status = "connecting"
        state.busy = true
        emitDeviceState(state)
        // False when the SDK refuses at once; a connect that waits for the service to bind
        // reports a refusal through the device state.
        var accepted = true
        // accepted changes only when the service was already bound. While binding, this returns
        // true and any refusal shows up in the device state.
        ensureService { remote -> accepted = connectPending(remote) }
        return accepted
    }

    /**
     * Without manualHold the reconnect policy is left as it is, so the guardian or a foreground
     * resume may reconnect.
     */
    fun disconnect(id: String, manualHold: Boolean): Boolean {
        if (manualHold) {
            manualDisconnectHold = true
            autoReconnectEnabled = false
        }
        // Cleared so a late connected callback falls back to currentId instead of the pending
        // target.
        pendingConnect = null
        // Measurements are stopped while the service still holds the link.
        stopAllMeasurements()
        runCatching { service?.disconnectBt(true) }
        // The id is used as given, without normalization. An unknown id emits no device state.
        devices[id]?.apply {
            connected = false
            busy = false
            status = "disconnected"
            emitDeviceState(this)
        }
        return true
    }

    fun setAutoReconnectPolicy(enabled: Boolean, manualDisconnectHold: Boolean): Boolean {
        this.autoReconnectEnabled = enabled
        this.manualDisconnectHold = manualDisconnectHold
        return true
    }

    fun clearManualDisconnectHold(): Boolean {
        manualDisconnectHold = false
        autoReconnectEnabled = true
        return true
    }

    fun clearAllPersistedBleState(): Boolean {
        // Cleared before the disconnect, so the disconnected callback does not schedule a guardian
        // retry.
        guardianEnabled = false
        disconnect(currentId.orEmpty(), manualHold = true)
        // Also wipes the stored intervals and the confirmed fingerprints, so the next replay
        // writes every metric again.
        prefs.edit().clear().apply()
        devices.clear()
        currentId = null
        return true
    }

    fun startDeviceGuardian(): Boolean {
        guardianReconnectFailureCount = 0
        guardianEnabled = true
        // The first check runs right away on the main looper.
        scheduleGuardian(0)
        return true
    }

    /**
     * Returns whether the guardian is running. When it is, its next check is pulled forward to
     * now.
     */
    fun refreshDeviceGuardian(): Boolean {
        if (guardianEnabled) {
            scheduleGuardian(0)
        }
        return guardianEnabled
    }

    fun stopDeviceGuardian(): Boolean {
        guardianEnabled = false
        guardianReconnectFailureCount = 0
        handler.removeCallbacks(guardianRunnable)
        return true
    }

    /**
     * Reconnects when allowed and not connected, or refreshes device info when connected.
     */
    fun handleForegroundResume(reason: String): Map<String, Any?> {
        // Read once. A reconnect started here does not trigger a probe, and the result reports the
        // state from before it.
        val connected = isConnected()
        if (!connected && autoReconnectEnabled && !manualDisconnectHold) {
            reconnectPersisted(reason)
        }
        if (connected) {
            probeDeviceInfo()
        }
        return mapOf("ok" to true, "connected" to connected, "reason" to reason)
    }

    /**
     * Blocks the caller, checking every 100 ms until connected or the deadline passes.
     */
    fun ensureInteractiveConnection(reason: String, waitTimeoutMs: Long = 0L): Boolean {
        if (isConnected()) return true
        if (!reconnectPersisted(reason)) return false
        // A zero or negative wait returns the state right after the reconnect request.
        if (waitTimeoutMs <= 0L) return isConnected()
        // The wait is clamped to 0.5..30 seconds. For example, 100 ms waits 500 ms.
        val deadline = System.currentTimeMillis() +
            waitTimeoutMs.coerceIn(500L, 30000L)
        while (System.currentTimeMillis() < deadline) {
            if (isConnected()) return true
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return isConnected()
    }

    fun validateInteractiveMeasurementConnection(reason: String): Map<String, Any?> =
        mapOf("ok" to isConnected(), "connected" to isConnected(), "reason" to reason)

    /**
     * Pauses a running sync and then blocks for up to 30 seconds for a connection.
     */
    fun prepareRemoteMeasurement(reason: String): Map<String, Any> {
        var preemptedSync = false
        synchronized(historyQueue) {
            if (historyActive) {
                preemptedSync = true
                // The active request goes back to the front of the queue so it runs again on
                // resume. Its end callback, if it arrives later, is ignored because historyActive
                // is now false.
                activeHistoryRequest?.let(historyQueue::addFirst)
                activeHistoryRequest = null
                historyActive = false
                historyPausedForRemote = true
                // Makes the paused request's pending timeout stale.
                historyToken++
            }
        }
        val prepared = ensureInteractiveConnection(reason, 30000L)
        return mapOf(
            "ok" to prepared,
            "prepared" to prepared,
            "connected" to isConnected(),
            "syncPreempted" to preemptedSync,
            "reason" to reason,
        )
    }

    /**
     * Resumes a sync paused by prepareRemoteMeasurement, and clears the pause flag either way.
     */
    fun finishRemoteMeasurement(reason: String): Map<String, Any> {
        // Resumes only when a pause happened and requests remain. historyActive is set under the
        // lock so a concurrent syncAllData reports already syncing.
        val shouldResume = synchronized(historyQueue) {
            if (historyPausedForRemote && historyQueue.isNotEmpty()) {
                historyPausedForRemote = false
                historyActive = true
                true
            } else {
                historyPausedForRemote = false
                false
            }
        }
        if (shouldResume) {
            commandExecutor.execute { startNextHistoryRequest() }
        }
        return mapOf("ok" to true, "reason" to reason, "syncResumed" to shouldResume)
    }

    /**
     * Refuses when not connected and does not restart a running sync. Otherwise it builds a new
     * plan and returns at once; progress arrives as events.
     */
    fun syncAllData(userInitiated: Boolean = false): Map<String, Any> {
        if (!isConnected()) {
            return mapOf(
                "ok" to false,
                "accepted" to false,
                "started" to false,
                "reason" to "not_connected",
            )
        }
        synchronized(historyQueue) {
            if (historyActive) {
                return mapOf(
                    "ok" to true,
                    "accepted" to true,
                    "started" to false,
                    "alreadySyncing" to true,
                    "reason" to "already_syncing",
                )
            }
            // Drops any requests left over from a paused sync before the new plan is queued.
            historyQueue.clear()
            // A user-started sync covers FULL_HISTORY_DAY_COUNT (8) days, and any other sync
            // covers INCREMENTAL_HISTORY_DAY_COUNT (2).
            val dayCount = if (userInitiated) FULL_HISTORY_DAY_COUNT else INCREMENTAL_HISTORY_DAY_COUNT
            // The plan depends on the current capabilities, so a sync started before the
            // band-function reply uses the defaults.
            val plan = Sr09HistoryProtocol.buildPlan(
                dayCount,
                capabilities.temperature,
                capabilities.spo2,
            )
            historyQueue.addAll(plan)
            historyTotalRequests = plan.size
            historyCompletedRequests = 0
            historyMode = if (userInitiated) HISTORY_MODE_MANUAL_FULL else HISTORY_MODE_INCREMENTAL
            historyActive = true
            packetCount.set(0)
            // Makes any timeout left from an earlier sync stale.
            historyToken++
        }
        emit("history_sync", mapOf(
            "state" to "started",
            "progress" to 0,
            "mode" to historyMode,
            "requestCount" to historyTotalRequests,
        ))
        // The first request runs on the command executor, after this method has returned and the
        // started event is out.
        commandExecutor.execute { startNextHistoryRequest() }
        return mapOf(
            "ok" to true,
            "accepted" to true,
            "started" to true,
            "alreadySyncing" to false,
            "mode" to historyMode,
        )
    }

    fun getTodaySummary(): Map<String, Any?> {
        val day = dayStartSec(nowSec())
        // The latest value is chosen by timestamp, not by insertion order, because a history sync
        // can append older samples after newer realtime ones.
        return mapOf(
            "steps" to (stepsByDay[day] ?: 0),
            "latestHeartRateBpm" to heartRate.maxByOrNull { it.timestampSec }?.value,
            "latestSpO2" to spo2.maxByOrNull { it.timestampSec }?.value,
            "latestBodyTempCelsius" to temperature.maxByOrNull { it.timestampSec }?.value,
            "latestSystolic" to bloodPressure.maxByOrNull { it.timestampSec }?.systolic,
            "latestDiastolic" to bloodPressure.maxByOrNull { it.timestampSec }?.diastolic,
            "stepsSessionSinceConnect" to 0,
        )
    }

    /**
     * Heart rate, SpO2 and temperature windows all share scalarSeries.
     */
    fun getHeartRateSeries(hoursBack: Int) = scalarSeries(heartRate, hoursBack, "bpm")
    fun getSpO2Series(hoursBack: Int) = scalarSeries(spo2, hoursBack, "percent")
    fun getTemperatureSeries(hoursBack: Int) = scalarSeries(temperature, hoursBack, "celsius")

    /**
     * Unlike scalarSeries, this keeps duplicate samples.
     */
    fun getBloodPressureSeries(hoursBack: Int): List<Map<String, Any>> {
        // At least one hour is covered. For example, hoursBack 0 covers the last 3600 seconds.
        val from = nowSec() - hoursBack.coerceAtLeast(1) * 3600L
        return bloodPressure.filter { it.timestampSec >= from }
            .sortedBy { it.timestampSec }
            .map { mapOf("ts" to it.timestampSec, "systolic" to it.systolic, "diastolic" to it.diastolic) }
    }

    fun getStepsHistory(daysBack: Int): List<Map<String, Any>> {
        // The window starts at today's local midnight and goes back daysBack whole days. For
        // example, 7 gives today plus the seven days before it.
        val from = dayStartSec(nowSec()) - daysBack.coerceAtLeast(1) * 86400L
        // toSortedMap gives ascending days.
        return stepsByDay.filterKeys { it >= from }
            .toSortedMap()
            .map { (day, steps) -> mapOf("day" to iso(day), "ts" to day, "steps" to steps) }
    }

    /**
     * nightOf is the local midnight of the day a night ends on. It is compared against now minus
     * daysBack days.
     */
    fun getSleepHistory(daysBack: Int): List<Map<String, Any?>> {
        val from = nowSec() - daysBack.coerceAtLeast(1) * 86400L
        // Summaries are already in ascending night order, so this filter keeps that order.
        return buildSleepSummaries().filter { (it["nightOf"] as? Long ?: 0L) >= from }
    }

    /**
     * The last entry is the most recent night. A zero-score placeholder stands in when there is
     * none.
     */
    fun getLastNightSleep(): Map<String, Any?> = getSleepHistory(8).lastOrNull()
        ?: mapOf("nightOf" to 0L, "segments" to emptyList<Any>(), "score" to 0)

    fun getCapabilities(): Map<String, Any> = capabilities.toMap()

    fun getSupportedMetrics(): Set<String> = capabilities.supportedProjectMetrics()

    /**
     * Heart rate and SpO2 are always offered. Temperature is offered only when the capabilities
     * report it.
     */
    fun getSupportedAutoMetrics(): Set<String> = buildSet {
        add("heart_rate")
        add("spo2")
        if (capabilities.temperature) add("temperature")
    }

    fun isRealtimeMeasurementSupported(type: String): Boolean =
        normalizeMetric(type) in capabilities.supportedProjectMetrics()

    /**
     * Requires a connection, a bound service and a supported metric.
     */
    fun startRealtimeMeasurement(type: String): Boolean {
        val metric = normalizeMetric(type)
        if (!isConnected() || !isRealtimeMeasurementSupported(metric)) return false
        val remote = service ?: return false
        // SpO2 and blood pressure both switch the same blood-pressure mode. The owner decides how
        // onReceiveSensorData reads the packets.
        val combined = metric == "spo2" ||
            metric == "blood_pressure"
        if (combined) {
            val owner = combinedMeasurementOwner
            // Refused only while another combined metric owns the mode and is still active. For
            // example, with spo2 running, a blood_pressure start returns false.
            if (owner != null && owner != metric && owner in activeMeasurements) {
                return false
            }
            // Ownership is claimed before the SDK call so packets arriving right after the start
            // are routed correctly.
            combinedMeasurementOwner = metric
        }
        // An unknown metric leaves the whole method through the else branch with false.
        val result = runCatching {
            when (metric) {
                "heart_rate" ->
                    remote.setHeartRateMode(true, REALTIME_DURATION_SEC, 0)
                "spo2" -> remote.setBloodPressureMode(true)
                "blood_pressure" ->
                    remote.setBloodPressureMode(true)
                "temperature" -> remote.setTemperatureMode(true)
                else -> return false
            }
        }.getOrElse {
            // A failed start gives back the ownership it claimed, but only if nothing else has
            // taken it since.
            if (combined && combinedMeasurementOwner == metric) {
                combinedMeasurementOwner = null
            }
            return false
        }
        record("realtime start metric=$metric combined=$combined result=$result")
        // A negative SDK result counts as a refusal.
        if (result < 0) {
            if (combined && combinedMeasurementOwner == metric) {
                combinedMeasurementOwner = null
            }
            return false
        }
        activeMeasurements += metric
        emitMeasurementState(metric, "started")
        return true
    }

    /**
     * Works without checking the connection, so stopAllMeasurements can run during a disconnect.
     */
    fun stopRealtimeMeasurement(type: String): Boolean {
        val metric = normalizeMetric(type)
        val remote = service ?: return false
        val result = runCatching {
            when (metric) {
                "heart_rate" -> remote.setHeartRateMode(false, 0, 0)
                "spo2" -> remote.setBloodPressureMode(false)
                "blood_pressure" ->
                    remote.setBloodPressureMode(false)
                "temperature" -> remote.setTemperatureMode(false)
                else -> return false
            }
        }.getOrElse { return false }
        record("realtime stop metric=$metric result=$result")
        // The metric is dropped from the active set even when the SDK reports failure.
        activeMeasurements -= metric
        // Ownership is released after a delay, so late combined packets are still read as this
        // metric's.
        if (combinedMeasurementOwner == metric) scheduleCombinedOwnerRelease(metric)
        emitMeasurementState(metric, "stopped")
        // Reports the SDK result, but the stop event has already gone out.
        return result >= 0
    }

    /**
     * Returns a copy, so callers may stop measurements while walking it.
     */
    fun getActiveRealtimeMeasurements(): List<String> =
        synchronized(activeMeasurements) { activeMeasurements.toList() }

    /**
     * 0 means no interval was ever chosen. Callers then fall back to 60 minutes.
     */
    fun getAutoDetectIntervalMinutes(): Int = prefs.getInt(KEY_AUTO_INTERVAL, 0)

    /**
     * Writes the interval to every supported metric in turn. If any write fails, the metrics
     * already written are rolled back.
     */
    fun setAutoDetectIntervalMinutes(minutes: Int): Boolean {
        // Accepts 0 or one of the protocol's supported intervals. Anything else is rejected before
        // any write.
        val normalized = minutes.takeIf {
            it == 0 || it in Sr09AutomaticMeasurementProtocol.supportedIntervalsMinutes
        } ?: return false
        // 0 is written to the device as 60 minutes but stored as 0.
        val effectiveInterval = normalized.takeIf { it != 0 } ?: 60
        val metrics = getSupportedAutoMetrics().toList()
        val fallbackInterval = getAutoDetectIntervalMinutes().takeIf { it != 0 } ?: 60
        // The previous settings are read before writing, so the rollback can restore them.
        val previous = metrics.associateWith { metric ->
            prefs.getInt("$KEY_METRIC_INTERVAL$metric", fallbackInterval) to
                prefs.getBoolean("$KEY_METRIC_ENABLED$metric", true)
        }
        val succeeded = mutableListOf<String>()
        var success = true
        // Each metric may block for two acknowledgement timeouts plus a retry pause, about 3.85
        // seconds.
        for ((index, metric) in metrics.withIndex()) {
            // A pause before each write after the first gives the device time between raw writes.
            if (index > 0) Thread.sleep(RAW_WRITE_SETTLE_MS)
            if (!setMetricInterval(metric, effectiveInterval, enabled = true)) {
                success = false
                break
            }
            succeeded += metric
        }
        if (!success) {
            // Restore the metrics already written to their previous settings.
            succeeded.asReversed().forEach { metric ->
                val (interval, enabled) = previous.getValue(metric)
                // The rollback runs in reverse order, and its results are not checked. A failed
                // call returns false whether or not the rollback worked.
                Thread.sleep(RAW_WRITE_SETTLE_MS)
                setMetricInterval(metric, interval, enabled)
            }
            return false
        }
        // The global interval is saved only after every metric has been confirmed.
        prefs.edit().putInt(KEY_AUTO_INTERVAL, normalized).apply()
        return true
    }

    /**
     * Writes one metric's config and waits for the device echo. It retries once, and only a
     * confirmed write is persisted.
     */
    fun setMetricInterval(
        type: String,
        minutes: Int,
        enabled: Boolean,
        skipIfFingerprintMatches: Boolean = false,
    ): Boolean {
        val metric = normalizeMetric(type)
        // An unsupported metric fails without writing anything and without an event.
        if (metric !in getSupportedAutoMetrics()) return false
        // A combination the protocol cannot encode also fails without writing anything.
        val config = Sr09AutomaticMeasurementProtocol.config(metric, enabled, minutes)
            ?: return false
        // Used by the replay: a config already confirmed on this device is not written again, and
        // no result event is emitted for it.
        if (skipIfFingerprintMatches && hasConfirmedAutomaticConfig(config)) {
            record(
                "automatic config skip metric=$metric " +
                    "reason=confirmed_fingerprint interval=$minutes enabled=$enabled",
            )
            return true
        }
        var confirmed = false
        // Up to AUTO_CONFIG_MAX_ATTEMPTS (2) writes, with AUTO_CONFIG_RETRY_DELAY_MS between them.
        for (attempt in 1..AUTO_CONFIG_MAX_ATTEMPTS) {
            confirmed = writeMetricConfigAndAwait(config, attempt)
            if (confirmed) break
            if (attempt < AUTO_CONFIG_MAX_ATTEMPTS) {
                Thread.sleep(AUTO_CONFIG_RETRY_DELAY_MS)
            }
        }
        // The interval, the flag and the fingerprint are stored together. The fingerprint key is
        // scoped to the current device.
        if (confirmed) {
            prefs.edit()
                .putInt("$KEY_METRIC_INTERVAL$metric", minutes)
                .putBoolean("$KEY_METRIC_ENABLED$metric", enabled)
                .putString(confirmedAutomaticConfigKey(metric), config.fingerprint)
                .apply()
        }
        // One result event per write sequence, whether it succeeded or failed.
        emit("automatic_measurement_config", mapOf(
            "metric" to metric,
            "status" to if (confirmed) 0 else -1,
            "phase" to if (confirmed) "confirmed" else "failed",
            "intervalMinutes" to minutes,
            "enabled" to enabled,
        ))
        return confirmed
    }

    fun getAutoDetectSnapshot(): Map<String, Any> =
        mapOf(
            "intervalMinutes" to getAutoDetectIntervalMinutes(),
            "supportedMetrics" to getSupportedAutoMetrics().toList(),
            "supportedIntervalsMinutes" to
                Sr09AutomaticMeasurementProtocol.supportedIntervalsMinutes,
            "confirmedFingerprintMatches" to automaticConfigFingerprintState(),
            "capabilities" to capabilities.toMap(),
        )

    /**
     * Re-applies the stored automatic settings after a connection or capability update, at most
     * twice per connection generation.
     */
    private fun replayAutomaticMeasurementSettings() {
        // Returns when the cached current device is not marked connected.
        if (currentState()?.connected != true) return
        val generation = connectionGeneration
        // Both the capability callback and the connected state queue a replay. The second one
        // returns here once the first has succeeded.
        if (autoReplaySucceededGeneration == generation) return
        // A new generation starts its attempt count from zero.
        if (autoReplayGeneration != generation) {
            autoReplayGeneration = generation
            autoReplayAttempts = 0
        }
        if (autoReplayAttempts >= AUTO_REPLAY_MAX_ATTEMPTS) return
        autoReplayAttempts++
        val fallbackInterval = getAutoDetectIntervalMinutes().takeIf { it != 0 } ?: 60
        var allConfirmed = true
        // Each metric falls back to the global interval (or 60) and to enabled when it has no
        // stored setting.
        getSupportedAutoMetrics().forEachIndexed { index, metric ->
            if (index > 0) Thread.sleep(RAW_WRITE_SETTLE_MS)
            val interval = prefs.getInt("$KEY_METRIC_INTERVAL$metric", fallbackInterval)
            val enabled = prefs.getBoolean("$KEY_METRIC_ENABLED$metric", true)
            // setMetricInterval is called before && is evaluated, so every metric is tried even
            // after an earlier one fails.
            allConfirmed = setMetricInterval(
                metric,
                interval,
                enabled,
                true,
            ) && allConfirmed
        }
        // Marks this generation done so later replays in it return early.
        if (allConfirmed) {
            autoReplaySucceededGeneration = generation
            record("automatic config replay confirmed generation=$generation")
        } else if (autoReplayAttempts < AUTO_REPLAY_MAX_ATTEMPTS) {
            record(
                "automatic config replay retry generation=$generation " +
                    "attempt=$autoReplayAttempts",
            )
            // The retry goes through the handler for its delay and then back onto the command
            // executor, where blocking writes belong.
            handler.postDelayed({
                commandExecutor.execute { replayAutomaticMeasurementSettings() }
            }, AUTO_REPLAY_RETRY_DELAY_MS)
        }
    }

    /**
     * Returns true only when the frame was written and a matching echo arrived within the ack
     * timeout.
     */
    private fun writeMetricConfigAndAwait(
        config: Sr09AutomaticMeasurementProtocol.Config,
        attempt: Int,
    ): Boolean {
        val remote = service ?: return false
        val metric = config.metric
        val value = Sr09AutomaticMeasurementProtocol.frame(config)
        // Registered before the write, so an echo that arrives right away finds it.
        val pending = PendingAutoConfig(expectedReply = value)
        // An older write for the same metric is released with failure, so its waiter returns
        // without waiting for its timeout.
        pendingAutoConfigs.put(metric, pending)?.let {
            it.confirmed = false
            it.completed.countDown()
        }
        // The write's return value counts as success only when it equals AUTH_OK.
        val written = try {
            record(
                "automatic config write metric=$metric " +
                    "command=${config.command} attempt=$attempt " +
                    "schedule=00:00-23:59 " +
                    "interval=${config.intervalMinutes} enabled=${config.enabled}",
            )
            remote.writeCharacteristic("000033f3-0000-1000-8000-00805f9b34fb", value) == AUTH_OK
        } catch (e: Throwable) {
            record("automatic config exception metric=$metric attempt=$attempt error=${e.message}")
            false
        }
        // A failed write removes only its own entry.
        if (!written) {
            pendingAutoConfigs.remove(metric, pending)
            return false
        }
        // Waits up to AUTO_CONFIG_ACK_TIMEOUT_MS. If the wait is interrupted, the interrupt flag
        // is restored and the write counts as unconfirmed.
        val callback = runCatching {
            pending.completed.await(AUTO_CONFIG_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }.getOrElse {
            Thread.currentThread().interrupt()
            false
        }
        // The two-argument remove leaves a newer write's entry in place.
        pendingAutoConfigs.remove(metric, pending)
        // A released latch is not enough: a transport failure or disconnect also releases it with
        // confirmed set to false.
        val confirmed = callback && pending.confirmed == true
        record(
            "automatic config result metric=$metric attempt=$attempt " +
                "callback=$callback confirmed=$confirmed interval=${config.intervalMinutes} enabled=${config.enabled}",
        )
        return confirmed
    }

    /**
     * True when the stored fingerprint for this device and metric equals the config's fingerprint.
     */
    private fun hasConfirmedAutomaticConfig(
        config: Sr09AutomaticMeasurementProtocol.Config,
    ): Boolean =
        prefs.getString(confirmedAutomaticConfigKey(config.metric), null) ==
            config.fingerprint

    private fun confirmedAutomaticConfigKey(metric: String): String {
        // The key is scoped to currentId, then the persisted id, then "unknown". It has the form
        // prefix, device, a dot, then the metric.
        val device = currentId ?: prefs.getString(KEY_ID, null) ?: "unknown"
        return "$KEY_CONFIRMED_AUTO_CONFIG$device.$metric"
    }

    /**
     * For each supported metric, rebuilds the config from the stored settings and reports whether
     * the device's confirmed fingerprint matches it.
     */
    private fun automaticConfigFingerprintState(): Map<String, Boolean> {
        val fallbackInterval = getAutoDetectIntervalMinutes().takeIf { it > 0 } ?: 60
        return getSupportedAutoMetrics().associateWith { metric ->
            val interval = prefs.getInt("$KEY_METRIC_INTERVAL$metric", fallbackInterval)
            val enabled = prefs.getBoolean("$KEY_METRIC_ENABLED$metric", true)
            val config = Sr09AutomaticMeasurementProtocol
                .config(metric, enabled, interval)
            config != null && hasConfirmedAutomaticConfig(config)
        }
    }

    private fun completePendingAutoConfig(metric: String, success: Boolean, detail: String) {
        // A callback for a metric with no write in flight does nothing.
        val pending = pendingAutoConfigs[metric] ?: return
        // Written before the latch is released, so the waiter reads the outcome after waking.
        pending.confirmed = success
        pending.completed.countDown()
        record("automatic config callback metric=$metric success=$success detail=$detail")
    }

    fun getBattery(): Map<String, Any?> {
        // The request runs asynchronously. The values returned are the cached ones, and a fresh
        // reading arrives later as battery_updated.
        runCatching { service?.deviceBatery }
        val current = currentState()
        return mapOf(
            "ok" to (current?.connected == true),
            "batteryPercent" to current?.batteryPercent,
            "batteryCharging" to current?.batteryCharging,
        )
    }

    /**
     * Also asynchronous: the version returned is the cached one, and a new version arrives as a
     * capability_probe event.
     */
    fun getFirmwareVersion(): Map<String, Any?> {
        probeDeviceInfo()
        val connected = isConnected()
        val current = currentState()
        return mapOf("ok" to connected, "version" to current?.firmwareVersion)
    }

    /**
     * True only when the SDK returns AUTH_OK. With no service bound, the fallback -1 gives false.
     */
    fun findRing(): Boolean = runCatching {
        service?.sendVibrationSignal(3) ?: -1
    }.getOrDefault(-1) == AUTH_OK

    /**
     * Returns the cached RSSI. A fresh value arrives later as an rssi event.
     */
    fun requestRssi(): Int? {
        runCatching { service?.deviceRssi }
        return currentState()?.rssi
    }

    /**
     * Asks for update info and returns the state held right now. onGetOtaInfo replaces it when the
     * answer arrives.
     */
    fun checkFirmwareUpdate(): Map<String, Any?> =
        runCatching {
            service?.getOtaInfo(false)
            otaState
        }.getOrElse { mapOf("state" to "failed", "error" to it.toString()) }

    /**
     * Checks the connection and the source, publishes a preparing state, then downloads and starts
     * the update on the transfer executor.
     */
    fun startFirmwareUpdate(url: String?, version: String?, accessToken: String?): Map<String, Any?> {
        if (!isConnected()) return mapOf("state" to "failed", "error" to "not_connected")
        val source = url?.trim().orEmpty()
        if (source.isBlank()) return mapOf("state" to "failed", "error" to "missing_firmware_source")
        otaState = mapOf("state" to "preparing", "progress" to 0, "version" to version)
        emit("firmware_update", otaState)
        // Any failure here, including a download error or a negative start result, publishes a
        // failed state with the error text.
        transferExecutor.execute {
            runCatching {
                val file = resolveFirmwareFile(source, accessToken)
                val result = service?.startFileOta(1, file.absolutePath) ?: -1
                if (result < 0) throw IllegalStateException("startFileOta=$result")
                otaState = mapOf("state" to "updating", "progress" to 0, "version" to version)
                emit("firmware_update", otaState)
            }.onFailure { failure ->
                otaState = mapOf("state" to "failed", "progress" to 0, "error" to failure.toString())
                emit("firmware_update", otaState)
            }
        }
        // Returns otaState as read right after the transfer was queued.
        return otaState
    }

    fun getFirmwareUpdateState(): Map<String, Any?> = otaState

    fun resetFirmwareUpdateState(): Boolean {
        otaState = idleOtaState()
        return true
    }

    fun getDiagnosticsSnapshot(): Map<String, Any?> =
        mapOf(
            "vendor" to VENDOR,
            "serviceBound" to (service != null),
            "authorized" to authorized,
            "connected" to isConnected(),
            "currentId" to currentId,
            "scanning" to scanning,
            "historyActive" to historyActive,
            "historyQueue" to synchronized(historyQueue) { historyQueue.size },
            "historyMode" to historyMode,
            "historyCompletedRequests" to historyCompletedRequests,
            "historyTotalRequests" to historyTotalRequests,
            "activeMeasurements" to getActiveRealtimeMeasurements(),
            "pendingAutoConfigs" to pendingAutoConfigs.keys.toList(),
            "autoReplayGeneration" to autoReplayGeneration,
            "autoReplaySucceededGeneration" to autoReplaySucceededGeneration,
            "autoReplayAttempts" to autoReplayAttempts,
            "autoConfigFingerprintMatches" to
                automaticConfigFingerprintState(),
            "capabilities" to capabilities.toMap(),
            "demoCredentials" to true,
        )

    /**
     * The limit is clamped to 1..TRACE_LIMIT, and the newest lines are returned.
     */
    fun getTraceLines(limit: Int): List<String> = synchronized(trace) {
        trace.toList().takeLast(limit.coerceIn(1, TRACE_LIMIT))
    }

    fun clearTrace() = synchronized(trace) { trace.clear() }

    /**
     * The action runs after any commands already queued.
     */
    fun runOnBackground(action: () -> Unit) {
        commandExecutor.execute { action() }
    }

    /**
     * Runs the action at once when the service is bound. Otherwise it binds first and runs the
     * action from the bind success callback.
     */
    private fun ensureService(action: (IRemoteService) -> Unit) {
        val remote = service
        if (remote != null) {
            action(remote)
            return
        }
        // If binding never succeeds, the action never runs.
        sdk.bind(
            callback,
            {
                service = it
                action(it)
            },
            {
                // Losing the service marks the current device disconnected, but pending state such
                // as pendingConnect is kept.
                service = null
                authorized = false
                invalidateConnection("service_disconnected")
            },
        )
    }

    /**
     * Sends the pending connect. On success the connected state arrives later through
     * onConnectStateChanged.
     */
    private fun connectPending(remote: IRemoteService): Boolean {
        // Nothing pending counts as success.
        val pending = pendingConnect ?: return true
        val code = runCatching {
            // Scanning stops before connecting.
            stopScan()
            remote.connectBt(pending.first, pending.second).also {
                record("connect request id=${pending.second} code=$it")
            }
        }.getOrElse {
            record("connect failed=${it.message}")
            pendingConnect = null
            invalidateConnection("connect_exception", devices[pending.second])
            return false
        }
        // Any other code, or an exception, clears the pending target and marks that device
        // disconnected.
        if (code == AUTH_OK) return true
        // A refusal (the licence gate) ends the attempt.
        pendingConnect = null
        invalidateConnection("connect_refused code=$code", devices[pending.second])
        return false
    }

    /**
     * Maps SDK state 2 to connected, 1 to connecting and anything else to disconnected.
     */
    private fun handleConnectionState(state: Int) {
        // The target is chosen from the pending connect, then the current id, then the persisted
        // id. With none of them the callback is dropped.
        val id = pendingConnect?.second ?: currentId ?: prefs.getString(KEY_ID, null) ?: return
        val current = devices.computeIfAbsent(id) { Sr09DeviceState(id) }
        val wasConnected = current.connected
        when (state) {
            2 -> {
                current.connected = true
                current.busy = false
                current.status = "connected"
                currentId = id
                pendingConnect = null
                // Only a real transition starts a new generation, so repeated connected callbacks
                // do not reset replay progress.
                if (!wasConnected) {
                    connectionGeneration++
                    autoReplayGeneration = -1
                    autoReplaySucceededGeneration = -1
                    autoReplayAttempts = 0
                }
                // Persisting makes this device the reconnect target. The probes then fetch info,
                // battery, capabilities and current sport data.
                persistTarget(current)
                probeDeviceInfo()
                runCatching { service?.curSportData }
            }
            1 -> {
                current.connected = false
                current.busy = true
                current.status = "connecting"
            }
            else -> {
                current.connected = false
                current.busy = false
                current.status = "disconnected"
                // Tears down realtime measurements and any running sync, which finishes as failed.
                stopAllMeasurements()
                if (historyActive) finishHistorySync("disconnected")
                // Every blocked config write is released with failure so it returns at once
                // instead of waiting for its timeout.
                pendingAutoConfigs.values.forEach {
                    it.confirmed = false
                    it.completed.countDown()
                }
                pendingAutoConfigs.clear()
            }
        }
        record("connection state=$state id=$id")
        emitDeviceState(current)
        emit("connection", mapOf(
            "id" to id,
            "connected" to current.connected,
            "state" to current.status,
            "status" to current.status,
        ))
        // The guardian restarts from zero failures with its connected delay, replacing any
        // reconnect run already pending.
        if (state == 2) {
            guardianReconnectFailureCount = 0
            commandExecutor.execute { replayAutomaticMeasurementSettings() }
            if (guardianEnabled) {
                scheduleGuardian(backgroundGuardianDelayMs(true, 0))
            }
        }
        // Only state exactly 0 schedules the quick retry, and only when reconnect is allowed.
        if (state == 0 && guardianEnabled && autoReconnectEnabled && !manualDisconnectHold) {
            scheduleGuardian(GUARDIAN_RETRY_MS)
        }
    }

    /**
     * Asks for device info, battery and band functions. The answers come back through callbacks,
     * and the band-function answer triggers a settings replay.
     */
    private fun probeDeviceInfo() {
        val remote = service ?: return
        runCatching { remote.deviceInfo }
        probeBattery()
        runCatching { remote.bandFunction }
    }

    private fun probeBattery(requestedAtMs: Long = System.currentTimeMillis()) {
        runCatching { service?.deviceBatery }
        // The time is recorded even when the service is missing or the call failed, so the
        // guardian throttle counts attempts, not answers.
        lastGuardianBatteryProbeAtMs = requestedAtMs
    }

    /**
     * Starts the next queued request, or finishes the sync when the queue is empty.
     */
    private fun startNextHistoryRequest() {
        // An empty queue finishes the sync as completed.
        val request = synchronized(historyQueue) {
            if (historyQueue.isEmpty()) null else historyQueue.removeFirst()
        }
        if (request == null) {
            finishHistorySync()
            return
        }
        activeHistoryRequest = request
        // The token is captured right after the bump, so the timeout below belongs to this request
        // only.
        historyToken++
        val token = historyToken
        // Losing the service mid-sync ends it as failed.
        val remote = service ?: run {
            finishHistorySync("service_unavailable")
            return
        }
        runCatching {
            // SpO2 history has its own SDK call. Every other kind uses the request's type and day.
            // The SDK result is only logged.
            val result = if (request.kind == Sr09HistoryKind.SPO2) {
                remote.getOxygenOfflineData(request.day)
            } else {
                remote.getDataByDay(request.requestType, request.day)
            }
            record("history request metric=${request.label} requestType=${request.requestType} day=${request.day} result=$result")
            // Move on if the device never reports the end of this request.
            handler.postDelayed({
                // After a completion, pause or finish the token has moved on, so this timeout does
                // nothing.
                if (historyActive && historyToken == token && activeHistoryRequest == request) {
                    record("history timeout metric=${request.label} day=${request.day}")
                    completeHistoryRequest(request, "timeout")
                }
            }, HISTORY_REQUEST_TIMEOUT_MS)
        }.onFailure {
            // A request that throws counts as completed, so the sync moves on.
            record("history exception metric=${request.label} error=${it.message}")
            completeHistoryRequest(request, "exception")
        }
    }

    /**
     * Whichever comes first of the end callback, timeout or exception completes the request. Later
     * ones find activeHistoryRequest changed and return.
     */
    private fun completeHistoryRequest(request: Sr09HistoryRequest, reason: String) {
        // A paused or finished sync ignores late completions.
        if (!historyActive) return
        // The compare-and-clear runs under the queue lock, so two completions of the same request
        // cannot both pass.
        val removed = synchronized(historyQueue) {
            if (activeHistoryRequest != request) {
                false
            } else {
                activeHistoryRequest = null
                true
            }
        }
        if (!removed) return
        // Makes this request's timeout stale.
        historyToken++
        historyCompletedRequests++
        if (request.kind == Sr09HistoryKind.ACTIVITY) emitSleepSummaries()
        // Progress is clamped to 1..99 so that 100 only ever comes from history_sync_done. For
        // example, 3 of 8 requests gives 37.
        val totalRequests = historyTotalRequests.coerceAtLeast(1)
        val progress = (historyCompletedRequests.toDouble() / totalRequests * 100)
            .toInt()
            .coerceIn(1, 99)
        record("history complete metric=${request.label} day=${request.day} completion=$reason progress=$progress")
        // One ready event for each metric the request covers.
        request.metrics.forEach { metric ->
            emit("history_metric_ready", mapOf(
                "metric" to metric,
                "progress" to progress,
                "mode" to historyMode,
            ))
        }
        emit("history_sync_progress", mapOf(
            "progress" to progress,
            "metric" to request.label,
            "mode" to historyMode,
        ))
        // The next step is queued rather than called directly, so completions from callbacks do
        // not nest.
        commandExecutor.execute { startNextHistoryRequest() }
    }

    /**
     * A null error means completed, anything else means failed. Either way the queue is cleared
     * and summaries are sent.
     */
    private fun finishHistorySync(error: String? = null) {
        historyActive = false
        activeHistoryRequest = null
        // Makes any pending request timeout stale.
        historyToken++
        synchronized(historyQueue) { historyQueue.clear() }
        // Sleep summaries are sent again at the end, covering every stored night.
        emitSleepSummaries()
        emit("history_sync_done", mapOf(
            "state" to if (error == null) "completed" else "failed",
            "ok" to (error == null),
            "progress" to 100,
            "packets" to packetCount.get(),
            "reason" to error,
            "mode" to historyMode,
        ))
    }

    /**
     * Sends one sleep_summary event per night.
     */
    private fun emitSleepSummaries() {
        buildSleepSummaries().forEach { emit("sleep_summary", it) }
    }

    /**
     * Points with the same timestamp are kept once, the first one winning. Adding 12 hours before
     * taking the local day puts 13:00 on day D and 11:00 on day D+1 into the same night, keyed by
     * D+1.
     */
    private fun buildSleepSummaries(): List<Map<String, Any?>> =
        // A night runs from noon to noon and is keyed by the day it ends on.
        sleepPoints.distinctBy { it.timestampSec }.groupBy { dayStartSec(it.timestampSec + 43200L) }
            .toSortedMap().mapNotNull { (nightOf, points) ->
                val sorted = points.sortedBy { it.timestampSec }
                // Groups always contain at least one point, so this is a guard only.
                if (sorted.isEmpty()) return@mapNotNull null
                val segments = mutableListOf<Map<String, Any>>()
                // Each point is taken to cover 60 seconds from its timestamp.
                var start = sorted.first().timestampSec
                // The segment end is where the current stage is taken to stop.
                var end = start + 60
                var stage = sleepStage(sorted.first().quality)
                // Merge consecutive points of the same stage unless separated by more than two minutes.
                sorted.drop(1).forEach { point ->
                    val next = sleepStage(point.quality)
                    // With the segment ending at 1000, a point of the same stage at 1120 extends
                    // it to 1180, while one at 1121 starts a new segment.
                    if (next != stage || point.timestampSec > end + 120) {
                        segments += mapOf("stage" to stage, "startAt" to iso(start), "endAt" to iso(end))
                        start = point.timestampSec
                        end = start + 60
                        stage = next
                    } else {
                        // Same stage and close enough, so the segment stretches to cover this
                        // point.
                        end = point.timestampSec + 60
                    }
                }
                segments += mapOf("stage" to stage, "startAt" to iso(start), "endAt" to iso(end))
                // The score is the average of the positive qualities, truncated and clamped to
                // 0..100. For example, 0, 60 and 90 give 75; a night with no positive quality
                // scores 0.
                val score = sorted.filter { it.quality > 0 }.map { it.quality }.average()
                    .takeIf { !it.isNaN() }?.toInt()?.coerceIn(0, 100) ?: 0
                mapOf(
                    "nightOf" to nightOf,
                    "recordedAt" to sorted.last().timestampSec,
                    "segments" to segments,
                    "score" to score,
                )
            }

    /**
     * Returns samples within the last hoursBack hours (at least one), in time order, under the
     * given value key.
     */
    private fun scalarSeries(
        source: List<Sr09ScalarSample>,
        hoursBack: Int,
        key: String,
    ): List<Map<String, Any>> {
        val from = nowSec() - hoursBack.coerceAtLeast(1) * 3600L
        // Exact repeats of a timestamp and value, such as those from re-syncing the same day,
        // appear once.
        return source.filter { it.timestampSec >= from }
            .distinctBy { it.timestampSec to it.value }
            .sortedBy { it.timestampSec }
            .map { mapOf("ts" to it.timestampSec, key to it.value) }
    }

    /**
     * Appends a sample and trims the list to MAX_SERIES_SIZE.
     */
    private fun addScalar(target: MutableList<Sr09ScalarSample>, ts: Long, value: Number) {
        target += Sr09ScalarSample(ts, value)
        // The earliest-inserted samples are dropped, which are not always the oldest by timestamp.
        while (target.size > MAX_SERIES_SIZE) target.removeAt(0)
    }

    private fun addBloodPressure(ts: Long, systolic: Int, diastolic: Int) {
        bloodPressure += Sr09BloodPressureSample(ts, systolic, diastolic)
        while (bloodPressure.size > MAX_SERIES_SIZE) bloodPressure.removeAt(0)
    }

    /**
     * Stores and emits a realtime SpO2 value in 1..100 and reports whether it was accepted.
     * transport names the callback path in the trace and the event.
     */
    private fun captureRealtimeSpO2(value: Int, transport: String): Boolean {
        if (value !in 1..100) {
            record("realtime spo2 ignored transport=$transport value=$value")
            return false
        }
        val ts = nowSec()
        addScalar(spo2, ts, value)
        record("realtime spo2 result transport=$transport value=$value")
        emitHealth(
            type = "spo2",
            timestampSec = ts,
            data = mapOf(
                "percent" to value,
                "realtime" to true,
                "transport" to transport,
            ),
        )
        return true
    }

    /**
     * Releases combined-mode ownership after COMBINED_OWNER_RELEASE_DELAY_MS.
     */
    private fun scheduleCombinedOwnerRelease(metric: String) {
        handler.postDelayed({
            // Ownership stays if another metric took it or this metric was restarted in the
            // meantime.
            if (
                combinedMeasurementOwner == metric &&
                metric !in activeMeasurements
            ) {
                combinedMeasurementOwner = null
            }
        }, COMBINED_OWNER_RELEASE_DELAY_MS)
    }

    /**
     * Adds ts and recordedAt, both set to the sample time.
     */
    private fun emitHealth(type: String, timestampSec: Long, data: Map<String, Any?>) {
        // With map +, the right side wins, so these two keys override any same keys in data.
        emit(type, data + mapOf("ts" to timestampSec, "recordedAt" to timestampSec))
    }

    private fun emitMeasurementState(metric: String, state: String) {
        emit("measurement_state", mapOf("measurement" to metric, "state" to state))
    }

    /**
     * Goes to both sinks. The payload is the device map plus its type.
     */
    private fun emitDeviceState(state: Sr09DeviceState, type: String = "device_state") {
        val payload = deviceMap(state) + mapOf("type" to type)
        eventSink?.invoke(payload)
        uiSink?.invoke(payload)
    }

    /**
     * Goes only to eventSink, with vendor and current-device fields.
     */
    private fun emit(type: String, data: Map<String, Any?> = emptyMap()) {
        val current = currentState()
        eventSink?.invoke(buildMap {
            put("type", type)
            put("vendor", VENDOR)
            put("source", VENDOR)
            put("id", current?.id ?: currentId)
            put("deviceId", current?.id ?: currentId)
            // data is added last, so its keys override the defaults. For example, the connection
            // event's id replaces the current id.
            putAll(data)
        })
    }

    /**
     * capabilities is global, so every device map carries the current device's capabilities.
     */
    private fun deviceMap(state: Sr09DeviceState): Map<String, Any?> = mapOf(
        "id" to state.id,
        "name" to state.name,
        "vendor" to VENDOR,
        "addressHint" to state.address,
        "rssi" to state.rssi,
        "connected" to state.connected,
        "busy" to state.busy,
        "status" to state.status,
        "batteryPercent" to state.batteryPercent,
        "batteryCharging" to state.batteryCharging,
        "firmwareVersion" to state.firmwareVersion,
        "capabilities" to capabilities.toMap(),
    )

    /**
     * Null when there is no current id, or when the entry was cleared.
     */
    private fun currentState(): Sr09DeviceState? = currentId?.let(devices::get)

    /**
     * Connected when either the SDK or the cached state says so. If the SDK call throws, the
     * cached state decides.
     */
    private fun isConnected(): Boolean = runCatching {
        service?.isConnectBt == true
    }.getOrDefault(false) || currentState()?.connected == true

    /**
     * By default affects the current device. A null target is only recorded.
     */
    private fun invalidateConnection(reason: String, target: Sr09DeviceState? = currentState()) {
        record("connection invalidated reason=$reason")
        target?.let { state ->
            state.connected = false
            state.busy = false
            state.status = "disconnected"
            emitDeviceState(state)
        }
    }

    /**
     * Stops every measurement in a snapshot of the active set, so each stop can remove its entry
     * safely.
     */
    private fun stopAllMeasurements() {
        getActiveRealtimeMeasurements().forEach(::stopRealtimeMeasurement)
    }

    /**
     * Any pending run is dropped first. A new one is posted only while the guardian is enabled.
     */
    private fun scheduleGuardian(delayMs: Long) {
        handler.removeCallbacks(guardianRunnable)
        if (guardianEnabled) handler.postDelayed(guardianRunnable, delayMs)
    }

    /**
     * Reconnects to the persisted target through connect and returns connect's answer.
     */
    private fun reconnectPersisted(reason: String): Boolean {
        // Refused while a manual hold is set or auto-reconnect is off.
        if (manualDisconnectHold || !autoReconnectEnabled) return false
        val id = prefs.getString(KEY_ID, null)?.trim().orEmpty()
        if (id.isBlank()) return false
        record("reconnect reason=$reason id=$id")
        // The persisted id is used, not currentId, and connect normalizes it again.
        return connect(id, prefs.getString(KEY_NAME, "SR09").orEmpty())
    }

    /**
     * The stored id, name and address are what restorePersistedTarget and reconnectPersisted read
     * later.
     */
    private fun persistTarget(state: Sr09DeviceState) {
        prefs.edit()
            .putString(KEY_ID, state.id)
            .putString(KEY_NAME, state.name)
            .putString(KEY_ADDRESS, state.address)
            .apply()
    }

    /**
     * Recreates the persisted device as known but not connected, and makes it current.
     */
    private fun restorePersistedTarget() {
        val id = prefs.getString(KEY_ID, null)?.trim().orEmpty()
        if (id.isBlank()) return
        val state = Sr09DeviceState(
            id = id,
            name = prefs.getString(KEY_NAME, "SR09").orEmpty(),
            address = prefs.getString(KEY_ADDRESS, id).orEmpty(),
        )
        // Any existing entry for this id is replaced.
        devices[id] = state
        currentId = id
    }

    /**
     * Returns a local file or a freshly downloaded copy of the firmware.
     */
    private fun resolveFirmwareFile(source: String, accessToken: String?): File {
        val asFile = File(source)
        // An existing non-empty local file is used as it is.
        if (asFile.isFile && asFile.length() > 0L) return asFile
        // Otherwise only http and https sources are accepted.
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            throw IllegalArgumentException("firmware source is not a file or URL")
        }
        // The name carries the current time in milliseconds, so downloads do not overwrite each
        // other.
        val target = File(appContext.cacheDir, "sr09_firmware_${System.currentTimeMillis()}.bin")
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            // The bearer header is added only for a non-blank token.
            accessToken?.trim()?.takeIf { it.isNotEmpty() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
        }
        try {
            // Any status outside 2xx fails the download.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            // An empty body also fails it.
            if (target.length() <= 0L) throw IllegalStateException("empty firmware file")
            return target
        } finally {
            // The connection is closed on success and on failure.
            connection.disconnect()
        }
    }

    /**
     * Writes one line, prefixed with epoch milliseconds, to logcat and to the in-memory trace.
     */
    private fun record(message: String) {
        val line = "${System.currentTimeMillis()} SR09 $message"
        Log.i(TAG, line)
        synchronized(trace) {
            trace += line
            // The oldest lines are dropped beyond TRACE_LIMIT.
            while (trace.size > TRACE_LIMIT) trace.removeFirst()
        }
    }

    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    // Device timestamps may arrive in milliseconds or be missing.
    private fun normalizedEpochSec(raw: Long): Long = when {
        // Zero or negative means now. Values above 10^10 are taken as milliseconds; for example,
        // 12_345_678_901_234 becomes 12_345_678_901.
        raw <= 0L -> nowSec()
        raw > 10_000_000_000L -> raw / 1000
        else -> raw
    }

    /**
     * Local midnight in the system time zone, as epoch seconds. Day keys follow the zone at the
     * time of the call.
     */
    private fun dayStartSec(epochSec: Long): Long =
        Instant.ofEpochSecond(epochSec).atZone(ZoneId.systemDefault()).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

    /**
     * Formats as UTC with a trailing Z.
     */
    private fun iso(epochSec: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(epochSec))

    /**
     * Quality 80 and up is deep, 1..79 is light, and 0 or below is awake.
     */
    private fun sleepStage(quality: Int): String = when {
        quality >= 80 -> "deep"
        quality >= 1 -> "light"
        else -> "awake"
    }

    /**
     * Trims and lowercases the type, and maps "blood_oxygen" to "spo2". Every other value passes
     * through lowercased.
     */
    private fun normalizeMetric(type: String): String = when (val normalized = type.trim().lowercase()) {
        "blood_oxygen" -> "spo2"
        "heart_rate" -> "heart_rate"
        else -> normalized
    }

    /**
     * The waiting side of one raw config write.
     */
    private class PendingAutoConfig(val expectedReply: ByteArray?) {
        /**
         * Null until signalled. true means a matching echo; false means a failure or release.
         */
        @Volatile var confirmed: Boolean? = null
        /**
         * A count of one, so the first signal wakes the waiter and later signals do not change the
         * count.
         */
        val completed = CountDownLatch(1)
    }

    companion object {
        const val VENDOR = "sr09"

        private const val TAG = "Sr09BleController"
        private const val PREFS_NAME = "sr09_ble_state"
        private const val KEY_ID = "preferred_id"
        private const val KEY_NAME = "preferred_name"
        private const val KEY_ADDRESS = "preferred_address"
        private const val KEY_AUTO_INTERVAL = "auto_interval"
        private const val KEY_METRIC_INTERVAL = "metric_interval."
        private const val KEY_METRIC_ENABLED = "metric_enabled."
        private const val KEY_CONFIRMED_AUTO_CONFIG = "confirmed_auto_config."
        /**
         * Used as the success code for SDK auth, scan, connect, vibration and characteristic
         * writes.
         */
        private const val AUTH_OK = 200
        /**
         * Cap for each sample series.
         */
        private const val MAX_SERIES_SIZE = 8000
        private const val TRACE_LIMIT = 4000
        /**
         * Time a history request may run before it is completed as a timeout.
         */
        private const val HISTORY_REQUEST_TIMEOUT_MS = 6000L
        private const val COMBINED_OWNER_RELEASE_DELAY_MS = 1500L
        private const val GUARDIAN_RETRY_MS = 3000L
        /**
         * Duration passed to the SDK when starting realtime heart rate.
         */
        private const val REALTIME_DURATION_SEC = 90
        private const val FULL_HISTORY_DAY_COUNT = 8
        private const val INCREMENTAL_HISTORY_DAY_COUNT = 2
        /**
         * Type values as they arrive in onGetDataByDay.
         */
        private const val HISTORY_STEPS = 1
        private const val HISTORY_SLEEP = 2
        private const val HISTORY_HEART_RATE = 3
        private const val HISTORY_TEMPERATURE = 12
        /**
         * Both the wait for one echo and the pause between raw writes are in milliseconds.
         */
        private const val AUTO_CONFIG_ACK_TIMEOUT_MS = 1800L
        private const val RAW_WRITE_SETTLE_MS = 400L
        private const val AUTO_CONFIG_MAX_ATTEMPTS = 2
        private const val AUTO_CONFIG_RETRY_DELAY_MS = 250L
        private const val AUTO_REPLAY_MAX_ATTEMPTS = 2
        private const val AUTO_REPLAY_RETRY_DELAY_MS = 2000L
        private const val HISTORY_MODE_MANUAL_FULL = "manual_full"
        private const val HISTORY_MODE_INCREMENTAL = "incremental"
        /**
         * A state with no update in progress and zero progress.
         */
        private fun idleOtaState(): Map<String, Any?> = mapOf("state" to "idle", "progress" to 0)
    }
}
