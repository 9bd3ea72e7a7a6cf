package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingBleError
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()
    @Volatile private var syncSessionId = 0
    @Volatile private var activeSyncCallback: HealthDataSyncCallback? = null
    @Volatile private var connectInFlight = false
    @Volatile private var transportConnected = false
    @Volatile private var postConnectReady = false
    @Volatile private var connectionEpoch = 0L
    @Volatile private var lastTransportConnectedAtMs = 0L
    @Volatile private var verifiedDirectAttemptsThisTransaction = 0
    @Volatile private var remoteMeasurementPriorityUntilMs = 0L
    @Volatile private var remoteMeasurementConnectRetryCount = 0
    @Volatile private var stableFailureConfirmationToken = 0
    private var currentDeviceId: String? = null

    private fun handleRingConnectFailed(
        epoch: Long,
        device: BleDevice?,
        bleError: RingBleError,
        confirmedStableFailure: Boolean,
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
            api = "RingConnectBleCallback.onRingConnectFailed",
            data = mapOf(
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
                    disconnectTransport = true,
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
                }, 350L)
            }
        }, 250L)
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
        addressHint: String?,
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
                    device?.bleDeviceId ?: addressHint,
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

    companion object {
        /**
         * These are the delays in ms before retries 1 to 4. Their count is the retry limit.
         */
        private val REMOTE_MEASUREMENT_CONNECT_RETRY_DELAYS_MS =
            longArrayOf(2_000L, 4_000L, 7_000L, 10_000L)
    }
}
