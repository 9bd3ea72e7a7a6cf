package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02SessionLogger
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingBleError
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController(
    private val context: Context,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val sy02SessionLogger = Sy02SessionLogger(context.applicationContext)
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()
    private val devices = ConcurrentHashMap<String, RwDeviceState>()

    private var currentDeviceId: String? = null

    private var currentDevice: BleDevice? = null

    @Volatile
    private var activeSyncCallback: HealthDataSyncCallback? = null

    @Volatile
    private var syncSessionId: Int = 0

    @Volatile
    private var transportConnected: Boolean = false

    @Volatile
    private var lastTransportConnectedAtMs: Long = 0L

    @Volatile
    private var lastLinkFailureAtMs: Long = 0L

    @Volatile
    private var lastLinkFailureReason: String? = null

    @Volatile
    private var postConnectReady = false

    @Volatile
    private var postConnectReadyToken = 0

    @Volatile
    private var connectionEpoch: Long = 0L

    @Volatile
    private var connectInFlight = false

    @Volatile
    private var connectionWatchdogToken = 0

    @Volatile
    private var batteryRequestToken = 0

    @Volatile
    private var batteryRequestInFlight = false

    @Volatile
    private var batteryRetryAttempt = 0

    @Volatile
    private var remoteMeasurementConnectRetryCount = 0

    @Volatile
    private var maintenanceOperationName: String? = null

    private val batteryRequestLock = Any()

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
            api = "RingConnectBleCallback.onRingConnected",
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
                    currentFalseCount = falseCount,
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
                if (nextFalseCount >= 3) {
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
        }, 2_000L)
    }

    private fun invalidateConnectedState(
        state: RwDeviceState?,
        reason: String,
        scheduleFastReconnect: Boolean = true,
    ) {
        // While a sync is running and not already waiting for a reconnect, the failure is handed
        // to the sync state machine, and none of the teardown below runs.
        if (sy02SyncState.isActive() && !sy02SyncState.isWaitingForReconnect()) {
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
                        address = address,
                        force = false,
                        bleMac = lastDevice?.bleMac ?: address,
                        bleDeviceId = lastDevice?.bleDeviceId ?: "",
                        rawDataFlag = lastDevice?.rawDataFlag ?: "",
                        true,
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
}
