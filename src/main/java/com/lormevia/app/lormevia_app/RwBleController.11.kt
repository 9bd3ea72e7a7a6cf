package com.lormevia.app.lormevia_app

import android.os.Handler
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.example.blesdk.callback.data.FirmwareCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    internal lateinit var executor: ExecutorService
    internal lateinit var mainHandler: Handler
    private lateinit var sy02SyncState: Sy02ConnectionSyncStateMachine

    private var supportMenu: SupportMenuBean? = null
    @Volatile private var syncSessionId = 0
    @Volatile private var syncTerminalSent = false

    private var currentDeviceId: String? = null
    @Volatile private var connectInFlight = false
    @Volatile private var transportConnected = false
    @Volatile private var connectionEpoch = 0L
    @Volatile private var readyConnectionEpoch = 0L
    @Volatile private var protocolProbeToken = 0
    @Volatile private var protocolProbeInFlight = false
    @Volatile private var protocolReadinessStartedAtMs = 0L
    @Volatile private var protocolReadinessRetryAtMs = 0L
    @Volatile private var protocolReadinessTerminalAtMs = 0L
    @Volatile private var protocolReadinessRetryIssued = false
    @Volatile private var protocolReadinessFailureRecorded = false
    @Volatile private var stableFailureConfirmationToken = 0

    @Volatile private var postConnectReady = false
    @Volatile private var postConnectReadyGateEpoch = 0L
    @Volatile private var postConnectBootstrapStarted = false
    @Volatile private var postConnectInfoProbeAttempts = 0
    @Volatile private var postConnectBatterySeen = false
    @Volatile private var postConnectFirmwareSeen = false
    @Volatile private var postConnectFunctionMenuSeen = false
    @Volatile private var postConnectBusinessDataSeen = false
    @Volatile private var postConnectAutoSyncEpoch = 0L

    @Volatile private var activeSyncCallback: HealthDataSyncCallback? = null
    @Volatile private var activeFirmwareCallback: FirmwareCallback? = null
    @Volatile private var firmwareRequestInFlight = false
    @Volatile private var firmwareRequestToken = 0
    private val firmwareRequestLock = Any()

    @Volatile private var batteryRequestInFlight = false
    @Volatile private var lastBatteryAtMs = 0L
    @Volatile private var lastBatteryRawPower: Int? = null
    @Volatile private var lastBatteryRawPowerStatus: Int? = null
    @Volatile private var lastBatteryErrorCode: Int? = null
    @Volatile private var lastForegroundResumeProbeAtMs = 0L

    internal val activeRealtimeMeasurements: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile private var rwHistoryBulkSyncActive = false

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
                    sy02SyncState.isActive() ||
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
        }, 750L)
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
            deadlineMs = System.currentTimeMillis() + 3_000L,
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
                if (sy02SyncState.isActive() || rwHistoryBulkSyncActive) {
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
        }, 200L)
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
                if (!sy02SyncState.isWaitingForReconnect()) {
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
            api = "foreground_resume_stale",
            data = mapOf(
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
        if (allowRecentCache && recentBatteryAvailable && batteryAgeMs in 0 until 120_000) {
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
}
