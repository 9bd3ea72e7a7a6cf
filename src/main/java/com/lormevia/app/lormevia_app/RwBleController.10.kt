package com.lormevia.app.lormevia_app

import android.os.Handler
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02DeviceIdentity
import com.lormevia.app.lormevia_app.sy02.Sy02IdentitySource
import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    companion object

    @Volatile private var connectInFlight = false
    @Volatile private var connectionEpoch = 0L
    @Volatile private var connectionRecoveryAttempts = 0
    @Volatile private var connectionRecoveryScheduled = false
    @Volatile private var connectionRecoveryToken = 0
    private var currentDevice: BleDevice? = null
    private var currentDeviceId: String? = null
    @Volatile private var postConnectReady = false
    @Volatile private var postConnectReadyToken = 0
    @Volatile private var postConnectBootstrapStarted = false
    @Volatile private var postConnectReadyGateEpoch = 0L
    @Volatile private var readyConnectionEpoch = 0L
    @Volatile private var postConnectBusinessDataSeen = false
    @Volatile private var postConnectBatterySeen = false
    @Volatile private var postConnectFirmwareSeen = false
    @Volatile private var postConnectFunctionMenuSeen = false
    @Volatile private var postConnectInfoProbeAttempts = 0
    @Volatile private var syncSessionId = 0
    @Volatile private var transportConnected = false
    @Volatile private var protocolReadinessStartedAtMs = 0L
    @Volatile private var protocolReadinessRetryAtMs = 0L
    @Volatile private var protocolReadinessTerminalAtMs = 0L
    @Volatile private var protocolProbeInFlight = false
    @Volatile private var protocolProbeToken = 0
    @Volatile private var protocolReadinessRetryIssued = false
    @Volatile private var protocolReadinessFailureRecorded = false
    @Volatile private var vendorSdkDiagnosticLog: List<String> = emptyList()
    @Volatile private var vendorSdkDiagnosticCapturedAtMs = 0L
    @Volatile private var lastDisconnectAtMs = 0L
    internal val mainHandler: Handler
    private val devices: ConcurrentHashMap<String, RwDeviceState>
    internal val executor: ExecutorService
    private val sy02SyncState: Sy02ConnectionSyncStateMachine
    private val vendorSdkSessionLog: RwVendorSdkSessionLogCollector

    /**
     * Sends at most one readiness probe at a time. A call made while a probe is in flight is
     * logged and dropped, not queued.
     */
    private fun issueRwProtocolReadinessProbe(token: Int, epoch: Long, attempt: Int) {
        if (protocolProbeInFlight) {
            emitDebugLog(
                "rw_protocol_ready_probe_skipped_busy",
                mapOf("token" to token, "epoch" to epoch, "attempt" to attempt)
            )
            return
        }
        protocolProbeInFlight = true
        protocolProbeToken += 1
        val probeToken = protocolProbeToken
        val evidence = currentRwReadyEvidence()

        postConnectInfoProbeAttempts = attempt
        // shouldRecordUnresponsiveProtocol is given this flag, so the terminal check can tell
        // whether any probe was ever tried.
        protocolReadinessRetryIssued = true
        protocolReadinessRetryAtMs = System.currentTimeMillis()

        val probeData = mapOf(
            "id" to (currentDeviceId ?: ""),
            "token" to token,
            "epoch" to epoch,
            "attempt" to attempt,
            "maxAttempts" to RwProtocolReadinessPolicy.MAX_PROBE_ATTEMPTS,
            "elapsedMs" to protocolReadinessRetryAtMs - protocolReadinessStartedAtMs,
            "systemGattConnected" to evidence.systemGattConnected,
            "sdkConnected" to evidence.sdkConnected,
            "batterySeen" to evidence.batterySeen,
            "firmwareSeen" to evidence.firmwareSeen,
            "functionMenuSeen" to evidence.functionMenuSeen,
            "businessDataSeen" to evidence.businessDataSeen,
            "appDisconnectDuringObservation" to (
                lastDisconnectAtMs > protocolReadinessStartedAtMs
            ),
        )
        recordSy02NativeBleEvidence("rw_protocol_ready_probe", probeData)
        emitDebugLog("rw_protocol_ready_probe", probeData)

        try {
            when {
                // Only one command per probe, in a fixed order: function menu, then battery, then
                // firmware. The first kind of evidence still missing picks the command. When all
                // three are seen, no command is sent and the slot is freed at once.
                !evidence.functionMenuSeen -> DHBleSdk.getFunctionListV2JL()
                !evidence.batterySeen -> requestBatteryAsync()
                !evidence.firmwareSeen -> requestFirmwareVersionAsync()
                else -> protocolProbeInFlight = false
            }
        } catch (error: Throwable) {
            // A throwing command frees the slot right away, so the next attempt is not skipped as
            // busy. The delayed release below is still posted.
            protocolProbeInFlight = false
            emitDebugLog(
                "rw_protocol_ready_probe_command_exception",
                probeData + mapOf("error" to (error.message ?: error.javaClass.simpleName))
            )
        }
        // Release the probe slot if this probe is still the latest one after the timeout.
        mainHandler.postDelayed({
            // Runs on the executor rather than the main thread. A newer probe bumps
            // protocolProbeToken, so a stale timeout cannot free the slot that probe holds.
            executor.execute {
                if (probeToken == protocolProbeToken) {
                    protocolProbeInFlight = false
                }
            }
        }, 3_500L)
    }

    /**
     * Acts only for the current ready token and connection epoch, and at most once until
     * protocolReadinessFailureRecorded is cleared. It does nothing once the connection is ready.
     */
    private fun recordProtocolReadinessTerminalIfNeeded(token: Int, epoch: Long) {
        if (token != postConnectReadyToken || epoch != connectionEpoch) return
        if (postConnectReady || protocolReadinessFailureRecorded) return
        val evidence = currentRwReadyEvidence()
        // Evidence that arrived late still counts. The connection is completed as ready instead of
        // being marked unresponsive.
        if (RwProtocolReadinessPolicy.hasProtocolEvidence(evidence)) {
            completePostConnectReadyIfNeeded(token, "protocol_evidence_before_terminal", epoch)
            return
        }
        val unresponsive = RwProtocolReadinessPolicy.shouldRecordUnresponsiveProtocol(
            transportConnected,
            evidence.systemGattConnected,
            evidence.sdkConnected,
            protocolReadinessRetryIssued,
            evidence
        )
        if (!unresponsive) {
            emitDebugLog(
                "rw_protocol_ready_observation_ended_without_terminal_evidence",
                mapOf(
                    "token" to token,
                    "epoch" to epoch,
                    "transportConnected" to transportConnected,
                    "systemGattConnected" to evidence.systemGattConnected,
                    "sdkConnected" to evidence.sdkConnected,
                    "probeAttempts" to postConnectInfoProbeAttempts
                )
            )
            return
        }
        // Set before anything else, so a repeat call returns early at the guard above.
        protocolReadinessFailureRecorded = true
        protocolReadinessTerminalAtMs = System.currentTimeMillis()
        // Keeps the vendor session log as it stood when the failure was recorded, for later
        // diagnostics.
        vendorSdkDiagnosticLog = vendorSdkSessionLog.snapshot()
        vendorSdkDiagnosticCapturedAtMs = protocolReadinessTerminalAtMs
        // A failing version lookup must not stop the failure from being recorded.
        val sdkVersion = runCatching { DHBleSdk.getSDKVersion() }.getOrElse { "unknown" }

        val failureData = mapOf(
            "id" to (currentDeviceId ?: ""),
            "token" to token,
            "epoch" to epoch,
            "sdkVersion" to sdkVersion,
            "elapsedMs" to protocolReadinessTerminalAtMs - protocolReadinessStartedAtMs,
            "retryCount" to postConnectInfoProbeAttempts,
            "transportConnected" to transportConnected,
            "systemGattConnected" to evidence.systemGattConnected,
            "sdkConnected" to evidence.sdkConnected,
            "batterySeen" to evidence.batterySeen,
            "firmwareSeen" to evidence.firmwareSeen,
            "functionMenuSeen" to evidence.functionMenuSeen,
            "businessDataSeen" to evidence.businessDataSeen,
            "appDisconnectDuringObservation" to (
                lastDisconnectAtMs > protocolReadinessStartedAtMs
            ),
            "automaticReconnectScheduled" to connectionRecoveryScheduled,
            "vendorSdkLogLineCount" to vendorSdkDiagnosticLog.size,
            "action" to "record_only_keep_transport",
        )
        recordSy02NativeBleEvidence("protocol_unresponsive_after_probes", failureData)
        emitDebugLog("rw_protocol_unresponsive_after_probes", failureData)

        val id = currentDeviceId.orEmpty()
        val state = devices[id]
        // With no device id there is nothing to target, so recovery is skipped.
        if (id.isNotBlank()) {
            val recoveryStarted = scheduleFreshScanRecovery(
                id,
                state?.name ?: currentDevice?.bleName ?: "SY02",
                state?.addressHint ?: id,
                currentDevice,
                "protocol_unresponsive_after_probes",
                disconnectTransport = true,
            )
            if (recoveryStarted) {
                emitDebugLog(
                    "rw_protocol_unresponsive_recovery_started",
                    mapOf("id" to id)
                )
            }
        }
    }

    /**
     * The default epoch is the gate epoch, so calls without one are checked only against the gate
     * that is currently open.
     */
    private fun completePostConnectReadyIfNeeded(
        token: Int,
        reason: String,
        epoch: Long = postConnectReadyGateEpoch
    ) {
        // Each of these stale or duplicate cases returns with no side effects: an old token, an
        // epoch other than the current connection or gate, a connection already ready, or
        // transport down.
        if (token != postConnectReadyToken || epoch != connectionEpoch || epoch != postConnectReadyGateEpoch || postConnectReady || !transportConnected) return
        val state = connectedState()
        val systemGattConnected = systemGattConnectedForCurrentDevice()
        val sdkConnected = sdkBleConnected()
        val targetMatches = state?.let { matchesActiveRwTarget(it.id, it.addressHint) } == true
        val evidence = RwConnectionReadyEvidence(
            transportConnected = transportConnected,
            systemGattConnected = systemGattConnected,
            sdkConnected = sdkConnected,
            batterySeen = postConnectBatterySeen,
            firmwareSeen = postConnectFirmwareSeen,
            functionMenuSeen = postConnectFunctionMenuSeen,
            businessDataSeen = postConnectBusinessDataSeen
        )
        // When evidence is missing, only a log is written and no state changes. A later call with
        // the same token can still complete.
        if (state == null || !targetMatches || !shouldOpenRwConnectionReadyGate(evidence)) {
            emitDebugLog(
                "rw_ready_gate_evidence_pending",
                mapOf(
                    "token" to token,
                    "epoch" to epoch,
                    "reason" to reason,
                    "stateFound" to (state != null),
                    "targetMatches" to targetMatches,
                    "transportConnected" to transportConnected,
                    "systemGattConnected" to systemGattConnected,
                    "sdkConnected" to sdkConnected,
                    "batterySeen" to postConnectBatterySeen,
                    "firmwareSeen" to postConnectFirmwareSeen,
                    "functionMenuSeen" to postConnectFunctionMenuSeen,
                    "businessDataSeen" to postConnectBusinessDataSeen
                )
            )
            return
        }

        // The connection became ready after it had already been recorded as unresponsive. The
        // delay is clamped at 0 in case the wall clock moved back.
        if (protocolReadinessFailureRecorded) {
            val recoveredAt = System.currentTimeMillis()
            val lateRecoveryData = mapOf(
                "id" to state.id,
                "epoch" to epoch,
                "reason" to reason,
                "terminalAtMs" to protocolReadinessTerminalAtMs,
                "recoveredAtMs" to recoveredAt,
                "recoveryDelayMs" to (recoveredAt - protocolReadinessTerminalAtMs)
                    .coerceAtLeast(0L)
            )
            recordSy02NativeBleEvidence(
                "protocol_late_recovery",
                lateRecoveryData
            )
            emitDebugLog("rw_protocol_late_recovery", lateRecoveryData)
        }

        postConnectReady = true
        readyConnectionEpoch = epoch
        connectInFlight = false
        connectionRecoveryAttempts = 0
        // Bumping the token and clearing the flag marks recovery as no longer pending once the
        // connection is ready.
        connectionRecoveryToken++
        connectionRecoveryScheduled = false
        resetVerifiedDirectBudget("connection_ready")
        clearAutomaticConnectHold("connection_ready")
        state.connected = true
        // A reconnect during an SY02 sync shows as busy "syncing" rather than "connected".
        state.status = if (sy02SyncState.isWaitingForReconnect) "syncing" else "connected"
        state.busy = sy02SyncState.isWaitingForReconnect
        resetPendingAutoConnect()
        persistDeviceState(state.id, state.name, state.addressHint)
        // The scan identity is tried first. If it is null, the identity is rebuilt from stored
        // fields, with state values taking priority over the live device.
        val identity: Sy02ScanIdentity? = resolveSy02ScanIdentity(
            state.id,
            state.addressHint,
            state.bleMac.orEmpty(),
            state.bleDeviceId.orEmpty(),
            state.rawDataFlag.orEmpty(),
            currentDevice
        ) ?: Sy02DeviceIdentity.verifiedIdentity(
            name = state.name,
            bleMac = state.bleMac ?: currentDevice?.bleMac,
            bleDeviceId = state.bleDeviceId ?: currentDevice?.bleDeviceId,
            rawDataFlag = state.rawDataFlag ?: currentDevice?.rawDataFlag,
            source = Sy02IdentitySource.PERSISTED_VERIFIED
        )
        // Only a resolved identity overwrites the stored MAC, device id and flag. Otherwise they
        // stay as they were, and a log is written.
        if (identity != null) {
            state.bleMac = identity.bleMac
            state.bleDeviceId = identity.bleDeviceId
            state.rawDataFlag = identity.rawDataFlag
            persistVerifiedSy02Identity(identity, "protocol_ready_$reason")
        } else {
            emitDebugLog(
                "rw_identity_not_persisted",
                mapOf(
                    "reason" to "protocol_ready_identity_incomplete",
                    "id" to state.id,
                    "bleMac" to (state.bleMac ?: ""),
                    "bleDeviceId" to (state.bleDeviceId ?: "")
                )
            )
        }
        updateUiStatus(state.id, true, state.status, state.busy)
        refreshResidentNotification(state, state.status)
        emitDeviceState(state)
        sendEvent(
            "connection",
            mapOf(
                "id" to state.id,
                "state" to "connected",
                "connected" to true,
                "status" to state.status,
                "busy" to state.busy,
                "name" to state.name,
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to state.addressHint,
                "stage" to "protocol_ready",
                "connectionEpoch" to epoch
            )
        )
        emitDebugLog(
            "rw_ready_gate_done",
            mapOf(
                "token" to token,
                "epoch" to epoch,
                "reason" to reason,
                "batterySeen" to postConnectBatterySeen,
                "firmwareSeen" to postConnectFirmwareSeen,
                "functionMenuSeen" to postConnectFunctionMenuSeen,
                "businessDataSeen" to postConnectBusinessDataSeen
            )
        )
        // Bootstrap runs only while this flag is clear. This method sets it but never clears it,
        // so readiness reached again does not restart syncing.
        if (!postConnectBootstrapStarted) {
            postConnectBootstrapStarted = true
            emitDebugLog(
                "rw_post_connect_ready_auto_sync",
                mapOf(
                    "id" to state.id,
                    "readyReason" to reason,
                    "reason" to "startup_connect_ready"
                )
            )
            if (sy02SyncState.isWaitingForReconnect) {
                // Resumes the interrupted SY02 sync, with a deadline 3 s from now, once the
                // command lane is idle.
                scheduleRecoveredSy02SyncWhenCommandLaneIdle(
                    epoch,
                    state.id,
                    syncSessionId,
                    System.currentTimeMillis() + 3_000L
                )
            } else {
                schedulePostConnectAutoSync(epoch, state.id)
            }
            // Gives the device info refresh a deadline 90 s from now.
            schedulePostConnectDeviceInfoRefresh(
                epoch,
                state.id,
                System.currentTimeMillis() + 90_000L
            )
        }
    }

    /**
     * Runs 750 ms later on the executor. It is skipped if the connection epoch has changed,
     * readiness was lost, the deadline has passed, or the device is no longer in the map.
     */
    private fun schedulePostConnectDeviceInfoRefresh(
        epoch: Long,
        id: String,
        deadlineMs: Long
    ) {
        mainHandler.postDelayed({
            executor.execute {
                if (epoch != connectionEpoch ||
                    !postConnectReady ||
                    System.currentTimeMillis() > deadlineMs
                ) {
                    return@execute
                }
                val state = devices[id] ?: return@execute
                state.connected = true
                requestBatteryAsync()
                requestFirmwareVersionAsync(0)
                refreshResidentNotification(state, state.status)
            }
        }, 750L)
    }

}
