package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.BaseDataCallback
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.example.blesdk.callback.data.PowerCallback
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {

    private val devices = ConcurrentHashMap<String, RwDeviceState>()

    private var currentDeviceId: String? = null
    private var currentDevice: BleDevice? = null
    @Volatile private var transportConnected: Boolean = false
    @Volatile private var connectInFlight: Boolean = false
    @Volatile private var connectionEpoch: Long = 0L
    @Volatile private var postConnectReady: Boolean = false
    @Volatile private var postConnectReadyGateEpoch: Long = 0L
    @Volatile private var postConnectReadyToken: Int = 0
    @Volatile private var postConnectInfoProbeAttempts: Int = 0
    @Volatile private var syncUiSuppressUntilMs: Long = 0L

    private val sy02SyncState = Sy02ConnectionSyncStateMachine()

    private val batteryRequestLock = Any()
    @Volatile private var activeBatteryCallback: PowerCallback? = null
    @Volatile private var batteryRequestInFlight: Boolean = false
    @Volatile private var batteryRequestToken: Int = 0
    @Volatile private var batteryRetryAttempt: Int = 0

    private val rwBloodPressure = Collections.synchronizedList(mutableListOf<RwBloodPressureSample>())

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
    ): List<Map<String, Any?>> {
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
                DHBleSdk.dispose(callback as BaseDataCallback)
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
            bleMac = device?.bleMac.orEmpty(),
            bleDeviceId = device?.bleDeviceId.orEmpty(),
            rawDataFlag = device?.rawDataFlag.orEmpty(),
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

}
