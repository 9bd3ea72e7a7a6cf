package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.example.blesdk.DHBleSdk
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Any entry here keeps the guardian runnable posted after stopDeviceGuardian.
     */
    internal val backgroundSyncLeases = ConcurrentHashMap<String, Long>()

    private var currentDeviceId: String? = null
    @Volatile private var rwScanning = false
    @Volatile private var sdkRuntimeResetInFlight = false
    @Volatile private var connectInFlight = false
    @Volatile private var pendingAutoConnectId: String? = null
    @Volatile private var connectionRecoveryScheduled = false
    /** 连接事务代号。 */
    @Volatile private var connectionEpoch = 0L
    /** 物理链路已建立。 */
    @Volatile private var transportConnected = false
    /** 当前 epoch 是否已经完成 ready gate。 */
    @Volatile private var postConnectReady = false
    /**
     * This matches connectionEpoch only after the ready gate has completed for that connection. A
     * mismatch means the gate result belongs to an earlier epoch.
     */
    @Volatile private var readyConnectionEpoch = 0L
    @Volatile internal var guardianReconnectFailureCount = 0

    internal val activeRealtimeMeasurements = mutableSetOf<String>()

    @Volatile private var activeSyncCallback: HealthDataSyncCallback? = null
    @Volatile internal var deviceGuardianEnabled = false
    @Volatile private var lastForegroundResumeCheckAtMs = 0L
    @Volatile private var lastForegroundResumeSyncAtMs = 0L
    @Volatile private var lastLinkFailureAtMs = 0L
    @Volatile private var lastSyncFinishedAtMs = 0L
    @Volatile private var lastSyncProgressEventAtMs = 0L
    @Volatile private var pendingSyncRetryCount = 0
    @Volatile private var remoteMeasurementConnectRetryCount = 0
    @Volatile private var remoteMeasurementPriorityUntilMs = 0L
    @Volatile private var rwHistoryBulkSyncActive = false
    @Volatile private var sy02SyncAttemptProgressAtMs = 0L
    @Volatile private var sy02SyncAttemptStartedAtMs = 0L
    @Volatile private var sy02SyncAttemptToken = 0
    @Volatile private var sy02SyncRecoveryReconnect = false
    private var syncProgress = 0
    @Volatile private var syncSessionId = 0
    @Volatile private var syncTerminalSent = false
    @Volatile private var lastLinkFailureReason: String = ""
    private val sy02SyncState: Sy02ConnectionSyncStateMachine
    private val deviceGuardianRunnable: Runnable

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
            now - lastLinkFailureAtMs <= 60_000L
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
            if (!syncActive && sinceLastSyncMs >= 600_000L && now - lastForegroundResumeSyncAtMs >= 30_000L) {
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

}
