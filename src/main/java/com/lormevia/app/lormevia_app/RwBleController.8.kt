package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02SessionLogger
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.function.FirmVersionBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback

private const val VENDOR = "rw"
private const val SOURCE = "rw"

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    @Volatile
    private var activeSyncCallback: HealthDataSyncCallback? = null

    private var currentDevice: BleDevice? = null
    private var currentDeviceId: String? = null
    @Volatile
    private var lastLinkFailureReason: String? = null

    @Volatile
    private var lastLinkFailureAtMs: Long = 0
    @Volatile
    private var syncSessionId: Int = 0
    @Volatile
    private var syncSdkInvocationActive: Boolean = false

    private val sy02SessionLogger: Sy02SessionLogger
    private val sy02SyncState: Sy02ConnectionSyncStateMachine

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

    @Volatile
    private var postConnectReadyToken: Int = 0
    @Volatile
    private var postConnectBatterySeen: Boolean = false
    @Volatile
    private var rwHistoryBulkSyncActive: Boolean = false
    @Volatile
    private var syncTerminalSent: Boolean = false
    private var syncProgress: Int = 0
    @Volatile
    private var sy02SyncRecoveryReconnect: Boolean = false
    @Volatile
    private var sy02SyncAttemptStartedAtMs: Long = 0L
    @Volatile
    private var sy02SyncAttemptProgressAtMs: Long = 0L
    private val rwSyncCoreCallbacksSeen = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    @Volatile
    private var rwSyncLastCoreCallbackAtMs: Long = 0L
    @Volatile
    private var sy02SyncAttemptToken: Int = 0
    private val rwSyncBatchStats = RwSyncBatchStats()
    @Volatile
    private var lastSyncFinishedAtMs: Long = 0L
    @Volatile
    private var lastSyncProgressEventAtMs: Long = 0L
    @Volatile
    private var lastSyncProgressEventValue: Int = -1

    // 当前正在进行的实时测量。
    internal val activeRealtimeMeasurements: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    internal val realtimeFirstSampleSeen: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    // 按测量类型记录的回调释放函数，停止测量时逐个调用。
    private val realtimeDataCallbacks = java.util.concurrent.ConcurrentHashMap<String, MutableList<() -> Unit>>()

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

}
