package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// This excerpt is part 9 of 31 of the RwBleController class. It holds the background sync lease
// handling, worker connection release, battery and firmware snapshot recording, and the
// post-connect protocol readiness gate. Members declared in other parts that this code uses:
//   private fun prefs(): SharedPreferences
//   private fun normalizeBleKey(value: String): String
//   private fun targetKeys(id: String, addressHint: String): Set<String>
//   private fun persistDeviceInfoSnapshot(state: RwDeviceState)
//   private fun flutterPrefs(): SharedPreferences
//   private fun restoreTargetFromAnyPrefs(): Triple<String, String?, String>?
//   fun restoreLastConnectedFromNativePrefs(reason: String, overrideUserPolicy: Boolean): Boolean
//   private fun isResolvableFirmwareVersion(version: String): Boolean
//   private fun issueRwProtocolReadinessProbe(token: Int, epoch: Long, attempt: Int)
//   private fun recordProtocolReadinessTerminalIfNeeded(token: Int, epoch: Long)
//   private fun completePostConnectReadyIfNeeded(token: Int, reason: String, epoch: Long = …)
//   fun emitDebugLog(message: String, data: Map<String, Any?>)
//   private fun applyRwWaitingForProtocolUi(state: RwDeviceState)
//   private fun emitDeviceState(state: RwDeviceState, type: String)
//   private fun normalizedMacOrNull(value: String): String?
//   private fun systemGattConnectedForCurrentDevice(): Boolean?
//   private fun sdkBleConnected(): Boolean?
//   fun connect(id: String?, name: String?, addressHint: String?, chainLiveProbe: Boolean, preserveManualHold: String?, forcedAddressHint: String?, rawDataFlag: String? = …, waitForResolvedIdentifier: Boolean, triggerFindDevice: Boolean = …)
//   private fun disconnectNow(id: String, manualHold: Boolean, silentBackgroundRelease: Boolean)
//   fun getDiagnosticsSnapshot(): Map<String, Any?>
class RwBleController(
    private val context: Context
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    @Volatile private var connectionEpoch = 0L
    private var currentDeviceId: String? = null
    @Volatile private var deviceGuardianEnabled = false
    @Volatile private var lastBatteryAtMs = 0L
    @Volatile private var lastBatteryErrorCode: Int? = null
    @Volatile private var lastBatteryRawPower: Int? = null
    @Volatile private var lastBatteryRawPowerStatus: Int? = null
    @Volatile private var lastFirmwareEventAtMs = 0L
    @Volatile private var postConnectBatterySeen = false
    @Volatile private var postConnectBusinessDataSeen = false
    @Volatile private var postConnectFirmwareSeen = false
    @Volatile private var postConnectFunctionMenuSeen = false
    @Volatile private var postConnectInfoProbeAttempts = 0
    @Volatile private var postConnectReady = false
    @Volatile private var postConnectReadyGateEpoch = -1L
    @Volatile private var postConnectReadyToken = 0
    @Volatile private var protocolReadinessFailureRecorded = false
    @Volatile private var protocolReadinessRetryAtMs = 0L
    @Volatile private var protocolReadinessRetryIssued = false
    @Volatile private var protocolReadinessStartedAtMs = 0L
    @Volatile private var protocolReadinessTerminalAtMs = 0L
    @Volatile private var rwHistoryBulkSyncActive = false
    @Volatile private var syncSessionId = 0
    @Volatile private var syncTerminalSent = false
    @Volatile private var transportConnected = false
    @Volatile private var lastFirmwareEventId: String? = null
    @Volatile private var lastFirmwareEventVersion: String? = null
    @Volatile private var lastBatterySource: String? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val firmwareDiagnostics = FirmwareDiagnosticsTracker()
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val activeRealtimeMeasurements = mutableSetOf<String>()

    private val backgroundSyncLeases = ConcurrentHashMap<String, Long>()

    /**
     * Lease ids that found no connection and no connect in flight, and so own the background
     * connection.
     */
    private val workerConnectionLeases = ConcurrentHashMap.newKeySet<String>()

    @Volatile private var workerReleasePending = false

    /**
     * The release check is moved onto the executor so prefs reads and the disconnect do not run on
     * the main thread.
     */
    private val deviceGuardianRunnable = object : Runnable {
        override fun run() {
            executor.execute { releaseWorkerConnectionIfIdle("device_guardian") }
        }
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
        backgroundSyncLeases[leaseId] = System.currentTimeMillis() + 720_000L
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
                System.currentTimeMillis() - startedAt >= 12_000L
            ) {
                emitDebugLog("rw_background_direct_connect_fallback", mapOf("reason" to reason, "id" to target.first, "addressHint" to target.third))
                connect(target.first, target.second, target.third, false, fallbackMac, fallbackMac, waitForResolvedIdentifier = true)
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
    private fun releaseWorkerConnectionIfIdle(reason: String) {
        val companionPersistent = SampleBleService.isCompanionEnabled(context)
        val generalResidentPolicy = hasGeneralResidentPolicy()
        val syncPending = rwHistoryBulkSyncActive || (syncSessionId > 0 && !syncTerminalSent)
        if (shouldReleaseRwWorkerConnection(
                backgroundLeaseCount = backgroundSyncLeases.size,
                guardianEnabled = deviceGuardianEnabled,
                companionPersistent = companionPersistent,
                generalResidentPolicy = generalResidentPolicy,
                activeRealtimeCount = activeRealtimeMeasurements.size,
                syncPending = syncPending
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
    private fun recordBatteryRawSnapshot(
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
    private fun applyFirmwareSnapshot(state: RwDeviceState, firmwareVersion: String, source: String): Boolean {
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
            previous = prefs.getString("firmware_diag_ota_previous", "") ?: "",
            target = prefs.getString("firmware_diag_ota_target", "") ?: "",
            startedAtMs = prefs.getLong("firmware_diag_ota_started_at_ms", 0L),
            endedAtMs = prefs.getLong("firmware_diag_ota_ended_at_ms", 0L),
            outcome = outcome,
            failureStage = prefs.getString("firmware_diag_ota_failure_stage", "") ?: "",
            failureReason = prefs.getString("firmware_diag_ota_failure_reason", "") ?: "",
            interruptedByDisconnect = outcome == "started" || outcome == "in_progress"
        )
    }

    private fun currentRwReadyEvidence(): RwConnectionReadyEvidence =
        RwConnectionReadyEvidence(
            transportConnected = transportConnected,
            systemGattConnected = systemGattConnectedForCurrentDevice(),
            sdkConnected = sdkBleConnected(),
            batteryKnown = postConnectBatterySeen,
            firmwareKnown = postConnectFirmwareSeen,
            functionMenuKnown = postConnectFunctionMenuSeen,
            businessEventKnown = postConnectBusinessDataSeen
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

}
