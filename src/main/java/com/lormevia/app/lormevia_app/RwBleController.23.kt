package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02SyncAction
import com.lormevia.app.lormevia_app.sy02.isCurrentSy02SyncAttempt
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Bridges the ring SDK's connection, health-sync and scan callbacks. Delays are posted on the main
 * looper, and the delayed work then hops to executor or syncSdkExecutor.
 */
class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    companion object {
        private const val TAG = "RwBleController"
        private const val MAX_SYNC_RETRIES = 6
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var syncTerminalSent = false
    @Volatile
    private var lastSyncStartedAtMs = 0L
    @Volatile
    private var lastSyncFinishedAtMs = 0L
    @Volatile
    private var lastSyncProgressEventAtMs = 0L
    @Volatile
    private var lastSyncProgressEventValue = -1
    @Volatile
    private var sy02SyncAttemptToken = 0
    @Volatile
    private var sy02SyncRecoveryReconnect = false
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()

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
        // Fires 12 s after the attempt starts. It is checked on the main thread to skip a needless
        // hop, and again on executor because state can change between the two.
        mainHandler.postDelayed(
            Runnable {
                if (
                    !isCurrentSy02SyncAttempt(
                        session,
                        syncSessionId,
                        attemptToken,
                        sy02SyncAttemptToken,
                        rwHistoryBulkSyncActive,
                        syncTerminalSent,
                    )
                ) {
                    return@Runnable
                }
                executor.execute {
                    if (
                        !isCurrentSy02SyncAttempt(
                            session,
                            syncSessionId,
                            attemptToken,
                            sy02SyncAttemptToken,
                            rwHistoryBulkSyncActive,
                            syncTerminalSent,
                        )
                    ) {
                        return@execute
                    }
                    handleSy02SyncAction(
                        sy02SyncState.syncFailed("sync_attempt_timeout"),
                        callback,
                    )
                }
            },
            12_000L,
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

    private val rwSyncCoreCallbacksSeen: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    @Volatile private var rwHistoryBulkSyncActive = false

    @Volatile private var sy02SyncAttemptStartedAtMs = 0L
    @Volatile private var sy02SyncAttemptProgressAtMs = 0L
    @Volatile private var rwSyncLastCoreCallbackAtMs = 0L
}
