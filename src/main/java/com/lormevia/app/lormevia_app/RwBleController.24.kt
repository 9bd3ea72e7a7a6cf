package com.lormevia.app.lormevia_app

import android.os.Handler
import android.util.Log
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02SessionLogger
import com.lormevia.app.lormevia_app.sy02.isCurrentSy02SyncAttempt
import com.lormevia.app.lormevia_app.sy02.shouldAcceptSy02SyncFinish
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// This file is one part of the RwBleController class. It holds the sync-session
// timers, the reconnect and finish paths, and the sensor sync callbacks.
// Members used here and declared in other parts of the class:
//   fun sendEvent(type: String, data: Map<String, Any>)
//   fun expectedRwSyncCoreCallbacks(): Set<String>
//   fun emitHistorySyncProgress(progress: Int)
//   fun currentSyncDevicePayload(): Map<String, Any>
//   fun emitDebugLog(message: String, data: Map<String, Any>)
//   fun epochSec(raw: Long): Long
//   fun dayStartSecFromEpochSec(sec: Long): Long
//   fun connectedState(): RwDeviceState?
//   fun emitDeviceState(state: RwDeviceState, s: String? = null)
//   fun handleSy02SyncAction(action: Sy02SyncAction, callback: HealthDataSyncCallback)
//   class RwSyncBatchStats
//   fun finishHistorySyncFailedIfActive(session: Int, reason: String)
//   fun connect(id: String, name: String, address: String, p4: Boolean, bleMac: String, bleDeviceId: String, rawDataFlag: String, p8: Boolean, p9: Boolean = false)
//   fun disconnectWithReason(reason: String, id: String, p2: Boolean = false)
//   fun emitHistoryMetricReady(name: String, weight: Int, count: Int)
//   fun noteRwSyncCoreCallback(name: String)
//   fun requestBatteryAsync()
//   fun resetPostConnectSessionState()
//   fun rwSyncBatchStatsMap(): Map<String, Any>
//   fun sendHealthData(type: String, data: Map<String, Any>)
class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    companion object {
        private const val TAG = "RwBleController"
    }

    @Volatile private var activeSyncCallback: HealthDataSyncCallback? = null
    @Volatile private var connectInFlight: Boolean = false
    @Volatile private var connectionWatchdogToken: Int = 0
    private var currentDevice: BleDevice? = null
    @Volatile private var lastSyncFinishedAtMs: Long = 0L
    @Volatile private var pendingSyncRetryCount: Int = 0
    @Volatile private var postConnectReadyToken: Int = 0
    @Volatile private var rwHistoryBulkSyncActive: Boolean = false
    @Volatile private var sy02SyncAttemptProgressAtMs: Long = 0L
    @Volatile private var sy02SyncAttemptStartedAtMs: Long = 0L
    @Volatile private var sy02SyncAttemptToken: Int = 0
    @Volatile private var sy02SyncRecoveryReconnect: Boolean = false
    private var syncProgress: Int = 0
    @Volatile private var syncSdkInvocationActive: Boolean = false
    @Volatile private var syncSdkInvocationToken: Int = 0
    @Volatile private var syncSessionId: Int = 0
    @Volatile private var syncTerminalSent: Boolean = false
    @Volatile private var syncUiSuppressUntilMs: Long = 0L
    internal lateinit var executor: ExecutorService
    /**
     * Volatile because a stuck lane is swapped out for a fresh executor while other threads may be
     * submitting to it.
     */
    @Volatile private var syncSdkExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var syncTerminalExecutor: ExecutorService
    internal lateinit var mainHandler: Handler
    private lateinit var sy02SessionLogger: Sy02SessionLogger
    private lateinit var sy02SyncState: Sy02ConnectionSyncStateMachine
    private lateinit var rwSyncCoreCallbacksSeen: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var rwDailySteps: ConcurrentHashMap<Long, Int>
    private lateinit var rwSyncBatchStats: RwSyncBatchStats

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
        }, 55_000L)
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
            if (session != syncSessionId || syncTerminalSent || !sy02SyncState.isWaitingForReconnect()) return@postDelayed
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
        }, 800L)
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
                    Thread.sleep(150L)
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

}
