package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    /**
     * Every delayed check below is posted to the main handler and then moved onto this single
     * worker thread, so connection state changes one task at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "RwBleWorker")
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()
    private val scannedSy02Identities = ConcurrentHashMap<String, Sy02ScanIdentity>()
    private val systemScanEvidenceAtMs = ConcurrentHashMap<String, Long>()

    private var currentDevice: BleDevice? = null

    private var currentDeviceId: String? = null
    @Volatile
    private var syncSessionId: Int = 0

    @Volatile
    private var syncTerminalSent: Boolean = false
    @Volatile
    private var transportConnected: Boolean = false
    @Volatile
    private var postConnectReady: Boolean = false
    @Volatile
    private var connectInFlight: Boolean = false
    @Volatile
    private var activeConnectUserInitiated: Boolean = false
    @Volatile
    private var activeConnectVerifiedDirect: Boolean = false
    @Volatile
    private var verifiedDirectAttemptsThisTransaction: Int = 0
    @Volatile
    private var connectionEpoch: Long = 0L
    @Volatile
    private var rwScanSessionId: Long = 0L

    /** RW 环历史批量同步进行中。 */
    @Volatile
    private var rwHistoryBulkSyncActive: Boolean = false

    /** RW 重连恢复与失败熔断状态。 */
    @Volatile
    private var connectionRecoveryAttempts: Int = 0
    @Volatile
    private var connectionRecoveryScheduled: Boolean = false
    @Volatile
    private var connectionRecoveryToken: Int = 0
    @Volatile
    private var pendingAutoConnectDeadlineMs: Long = 0L
    @Volatile
    private var connectionFailureHoldUntilMs: Long = 0L
    @Volatile
    private var connectionFailureHoldToken: Int = 0

    @Volatile
    private var connectionFailureHoldKeys: Set<String> = emptySet()

    /** connect 的 8 秒软超时检查：仍未连上时记录证据，并按 SDK/系统 GATT 状态决定等待或中止。 */
    private fun checkConnectSoftTimeout(
        epoch: Long,
        device: BleDevice,
        id: String,
        addressHint: String,
        name: String,
    ) {
        // Stale-timer guard: a newer connection epoch, a finished connect, or a different device
        // object or id means this check belongs to an attempt that has since been replaced.
        if (epoch != connectionEpoch || !connectInFlight ||
            currentDevice !== device || currentDeviceId != id
        ) {
            return
        }
        if (devices[id]?.connected == true) return
        val sdkConnectedNow = sdkBleConnected()
        val systemGattConnectedNow = systemGattConnectedForCurrentDevice()
        recordSy02NativeBleEvidence(
            api = "DHBleSdk.connectDeviceWithModel",
            data = mapOf(
                "BleDevice.bleMac" to (device.bleMac ?: addressHint.ifBlank { id }),
                "result" to "soft_timeout",
                "timeoutMs" to 8000,
                "DHBleSdk.isBleConnected" to sdkConnectedNow,
                "BluetoothManager.getConnectionState(GATT)" to systemGattConnectedNow,
            ),
        )
        recordSy02NativeGattPassiveSnapshot(
            device.bleMac ?: addressHint.ifBlank { id },
            "DHBleSdk.connectDeviceWithModel_timeout",
        )
        // Only automatic connects are aborted on a half-open GATT; a user-initiated connect falls
        // through and keeps waiting.
        if (!activeConnectUserInitiated &&
            RwDirectReconnectPolicy.isGattHalfOpen(systemGattConnectedNow, sdkConnectedNow)
        ) {
            abortUnconfirmedDirectHandshakeToScan(
                id,
                name,
                addressHint.ifBlank { id },
                device,
                "soft_timeout_gatt_half_open",
            )
            return
        }
        // Neither the SDK nor the system GATT reports a link, so this only logs and keeps waiting
        // without disconnecting.
        if (sdkConnectedNow != true && systemGattConnectedNow != true) {
            emitDebugLog(
                "rw_connect_soft_timeout_wait_transport",
                mapOf("id" to id, "appDisconnect" to false),
            )
            return
        }
        emitDebugLog(
            "rw_connect_soft_timeout_wait_protocol",
            mapOf(
                "id" to id,
                "sdkConnected" to sdkConnectedNow,
                "systemGattConnected" to systemGattConnectedNow,
                "protocolObservationMs" to RwProtocolReadinessPolicy.terminalDelayFromGateStartMs(),
            ),
        )
    }

    /**
     * Polls for a connection the SDK may have made without calling back, and hands it to
     * handleRingConnected once both the SDK and the system GATT agree.
     */
    private fun scheduleEarlySdkConnectedProbe(
        expectedDevice: BleDevice,
        id: String,
        epoch: Long,
        attempt: Int,
    ) {
        // 首次 400ms，之后每 500ms 探测一次，最多 14 次。
        mainHandler.postDelayed({
            executor.execute {
                // This is the same stale-attempt guard as the soft timeout, checked again on the
                // worker thread when the probe actually runs.
                if (epoch != connectionEpoch || !connectInFlight ||
                    currentDevice !== expectedDevice || currentDeviceId != id
                ) {
                    return@execute
                }
                val device = devices[id]
                if (device?.connected == true) return@execute
                val sdkConnectedNow = sdkBleConnected()
                val systemGattConnectedNow = systemGattConnectedForCurrentDevice()
                if (sdkConnectedNow == true && systemGattConnectedNow == true) {
                    emitDebugLog(
                        "rw_connect_early_sdk_probe_recovered",
                        mapOf(
                            "id" to id,
                            "attempt" to attempt,
                            "sdkConnected" to true,
                            "systemGattConnected" to true,
                            "elapsedMs" to (attempt - 1).toLong() * 500L + 400L,
                        ),
                    )
                    handleRingConnected(epoch, expectedDevice)
                    return@execute
                }
                // Rescheduling stops after attempt 14, so probing ends at about 6.9 seconds.
                if (attempt < 14) {
                    scheduleEarlySdkConnectedProbe(expectedDevice, id, epoch, attempt + 1)
                }
            }
        }, if (attempt == 1) {
            400L
        } else {
            500L
        })
    }

    /**
     * Clears the verified-direct attempt count and flag. It returns early when both are already
     * clear, so no reset is logged.
     */
    private fun resetVerifiedDirectBudget(reason: String) {
        if (verifiedDirectAttemptsThisTransaction == 0 && !activeConnectVerifiedDirect) return
        verifiedDirectAttemptsThisTransaction = 0
        activeConnectVerifiedDirect = false
        emitDebugLog("rw_verified_direct_budget_reset", mapOf("reason" to reason))
    }

    /**
     * Drops an unconfirmed direct handshake. It tries a fresh-scan recovery first, and only when
     * the policy refuses does it hold automatic connects and report a failure.
     */
    private fun abortUnconfirmedDirectHandshakeToScan(
        id: String,
        name: String,
        addressHint: String,
        device: BleDevice?,
        reason: String,
    ) {
        activeConnectVerifiedDirect = false
        emitDebugLog(
            "rw_direct_handshake_abort_to_scan",
            mapOf(
                "id" to id,
                "reason" to reason,
                "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
            ),
        )
        // Passing true disconnects the current transport as part of preparing the recovery.
        if (scheduleFreshScanRecovery(id, name, addressHint, device, reason, true)) {
            return
        }
        // The hold is set before connectInFlight is cleared, so automatic connects stay blocked
        // while the failure is published.
        holdAutomaticConnectAfterTerminalFailure(id, addressHint, device)
        connectInFlight = false
        val state = devices[id]
        state?.connected = false
        state?.busy = false
        state?.status = "failed"
        updateUiStatus(id, connected = false, status = "failed", busy = false)
        state?.let { emitDeviceState(it) }
        // 恢复不可用时向界面发布明确的失败结果。
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "failed",
                "name" to (state?.name ?: name),
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to addressHint,
                "reason" to reason,
                "wasConnected" to false,
            ),
        )
        // The disconnect comes last, after the UI and the event stream have already seen the
        // failed state.
        disconnectWithReason(reason, id)
    }

    /**
     * Gives a verified direct connect 1.8 seconds to confirm. After that it either accepts a link
     * that both sides confirm or aborts to a scan.
     */
    private fun scheduleVerifiedDirectHandshakeTimeout(
        expectedDevice: BleDevice,
        id: String,
        name: String,
        addressHint: String,
        epoch: Long,
    ) {
        mainHandler.postDelayed({
            executor.execute {
                if (epoch != connectionEpoch || !connectInFlight ||
                    currentDevice !== expectedDevice || currentDeviceId != id
                ) {
                    return@execute
                }
                // Any sign that connection handling already ran means this timeout has nothing
                // left to decide.
                if (devices[id]?.connected == true || postConnectReady || transportConnected) return@execute
                val sdkConnectedValue = sdkBleConnected()
                val systemGattConnectedValue = systemGattConnectedForCurrentDevice()
                val halfOpen = RwDirectReconnectPolicy.isGattHalfOpen(
                    systemGattConnectedValue,
                    sdkConnectedValue,
                )
                recordSy02NativeBleEvidence(
                    api = "DHBleSdk.connectDeviceWithModel",
                    data = mapOf(
                        "BleDevice.bleMac" to (expectedDevice.bleMac ?: addressHint),
                        "result" to "verified_direct_handshake_timeout",
                        "timeoutMs" to 1800L,
                        "DHBleSdk.isBleConnected" to sdkConnectedValue,
                        "BluetoothManager.getConnectionState(GATT)" to systemGattConnectedValue,
                        "halfOpen" to halfOpen,
                    ),
                )
                // SDK 与系统 GATT 均已连接时按已连接处理，否则中止直连并转入扫描恢复。
                if (sdkConnectedValue == true && systemGattConnectedValue == true) {
                    emitDebugLog(
                        "rw_verified_direct_handshake_timeout_radio_confirmed",
                        mapOf(
                            "id" to id,
                            "sdkConnected" to true,
                            "systemGattConnected" to true,
                        ),
                    )
                    handleRingConnected(epoch, expectedDevice)
                    return@execute
                }
                abortUnconfirmedDirectHandshakeToScan(
                    id = id,
                    name = name,
                    addressHint = addressHint,
                    device = expectedDevice,
                    reason = if (halfOpen) {
                        "verified_direct_gatt_half_open"
                    } else {
                        "verified_direct_handshake_timeout"
                    },
                )
            }
        }, 1_800L)
    }

    /** 按恢复策略安排一次重新扫描后的自动重连；策略不再重试时返回 false。 */
    private fun scheduleFreshScanRecovery(
        id: String,
        name: String,
        addressHint: String,
        device: BleDevice?,
        reason: String,
        disconnectCurrentTransport: Boolean,
    ): Boolean {
        val decision = resolveRwConnectionRecovery(connectionRecoveryAttempts)
        if (!decision.shouldRetry) return false

        val recoveryDelayMs = decision.delayMs
        val forceRuntimeRebuild = decision.resetSdkRuntime
        // sdk_UNKNOWN 失败同样重建 SDK 运行时，且首轮恢复延迟至少 1.5 秒。
        val resetForUnknownOpening = reason.equals("sdk_UNKNOWN", ignoreCase = true)
        val resetSdkRuntime = forceRuntimeRebuild || resetForUnknownOpening
        // The delay is raised only on the first attempt. For example, a policy delay of 500 ms
        // becomes 1500 ms, while a policy delay of 3000 ms stays 3000 ms.
        val effectiveDelayMs = if (resetForUnknownOpening && decision.nextAttempt == 1) {
            max(recoveryDelayMs, 1_500L)
        } else {
            recoveryDelayMs
        }
        // Because && binds tighter than ||, "session > 0 and no terminal sent" is a single
        // condition here.
        if (rwHistoryBulkSyncActive || syncSessionId > 0 && !syncTerminalSent ||
            sy02SyncState.isActive
        ) {
            // 恢复前先结束仍在进行的历史同步。
            emitDebugLog(
                "rw_connection_recovery_preempt_sync",
                mapOf("id" to id, "reason" to reason, "session" to syncSessionId),
            )
            finishHistorySyncFailedIfActive(syncSessionId, "connection_recovery")
        }
        // The attempt count advances before scheduling. Incrementing the token makes any earlier
        // scheduled recovery stale.
        connectionRecoveryAttempts = decision.nextAttempt
        val token = ++connectionRecoveryToken
        connectionRecoveryScheduled = true
        // These flags are cleared so that the delayed task's !connectInFlight check can pass,
        // unless a new connect starts in the meantime.
        connectInFlight = false
        activeConnectUserInitiated = false
        activeConnectVerifiedDirect = false
        resetPendingAutoConnect()

        resetPostConnectSessionState()
        // A failure to stop the scan is ignored so the rest of the recovery preparation still
        // runs.
        try {
            ScanBleService.getService().stopScan()
        } catch (_: Throwable) {
        }
        stopSystemFallbackScan(rwScanSessionId)
        // Scan caches are emptied so the reconnect depends on fresh scan results instead of old
        // ones.
        scannedBleDevices.clear()
        scannedSy02Identities.clear()
        systemScanEvidenceAtMs.clear()

        val normalizedAddress = addressHint.ifBlank { id }
        val state = devices.getOrPut(id) {
            RwDeviceState(
                id,
                normalizedRwDisplayName(name),
                normalizedAddress,
            )
        }
        state.connected = false
        state.busy = true
        state.status = "connecting"
        updateConnectingUiStatus(id)
        emitDeviceState(state)
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "connecting",
                "connected" to false,
                "status" to "connecting",
                "busy" to true,
                "name" to normalizedRwDisplayName(name),
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to normalizedAddress,
                "stage" to "fresh_scan_recovery",
                "failureReason" to reason,
                "recoveryAttempt" to decision.nextAttempt,
                "resetSdkRuntime" to resetSdkRuntime,
                "recoveryDelayMs" to effectiveDelayMs,
            ),
        )
        // 断开当前传输，或仅作废连接代次，使旧连接的迟到回调失效。
        if (disconnectCurrentTransport) {
            disconnectWithReason("recovery_prepare_$reason", id)
        } else {
            invalidateConnectionEpoch("recovery_prepare_$reason")
        }
        // The epoch is read after the disconnect or invalidation, so the delayed task compares
        // against the epoch that step leaves behind.
        val scheduledEpoch = connectionEpoch
        emitDebugLog(
            "rw_connection_recovery_scheduled",
            mapOf(
                "id" to id,
                "reason" to reason,
                "attempt" to decision.nextAttempt,
                "delayMs" to effectiveDelayMs,
                "resetSdkRuntime" to resetSdkRuntime,
                "connectionEpoch" to scheduledEpoch,
            ),
        )
        mainHandler.postDelayed({
            executor.execute {
                // The recovery runs only if no newer recovery was scheduled, the epoch has not
                // moved, and no connect is already in flight.
                if (token == connectionRecoveryToken &&
                    scheduledEpoch == connectionEpoch &&
                    !connectInFlight
                ) {
                    val currentState = devices[id]
                    if (currentState?.connected != true &&
                        matchesActiveRwTarget(id, addressHint, device)
                    ) {
                        connectionRecoveryScheduled = false
                        emitDebugLog(
                            "rw_connection_recovery_start",
                            mapOf(
                                "id" to id,
                                "reason" to reason,
                                "attempt" to decision.nextAttempt,
                                "resetSdkRuntime" to decision.resetSdkRuntime,
                            ),
                        )
                        // The SDK runtime is rebuilt before connect, so the new attempt starts on
                        // the rebuilt runtime.
                        if (resetSdkRuntime) {
                            rebuildSdkRuntimeInsideRecovery(reason, id)
                        }
                        connect(
                            id,
                            name,
                            addressHint.ifBlank { id },
                            false,
                            device?.bleMac ?: addressHint,
                            device?.bleDeviceId.orEmpty(),
                            device?.rawDataFlag.orEmpty(),
                            true,
                            false,
                        )
                        return@execute
                    }
                }
                // The flag is cleared only for the latest token, so a stale task cannot clear the
                // flag of a newer recovery.
                if (token == connectionRecoveryToken) connectionRecoveryScheduled = false
            }
        }, effectiveDelayMs)
        return true
    }

    /**
     * Records the identity keys of a terminal failure and blocks automatic connects to them for 15
     * seconds.
     */
    private fun holdAutomaticConnectAfterTerminalFailure(
        id: String,
        addressHint: String,
        device: BleDevice?,
    ) {
        // 按连接身份键暂停自动连接 15 秒，到期后尝试恢复上次连接的设备。
        connectionFailureHoldKeys = connectionIdentityKeys(id, addressHint, device)
        connectionFailureHoldUntilMs = System.currentTimeMillis() + 15_000L
        val token = ++connectionFailureHoldToken
        emitDebugLog("rw_connection_failure_hold_enabled", mapOf(
            "id" to id,
            "identityKeys" to connectionFailureHoldKeys.joinToString(","),
            "holdMs" to 15_000L,
        ))
        // The timer fires 50 ms after the hold ends, so the circuit check sees it as expired. For
        // example, a hold until T + 15000 is checked at about T + 15050.
        mainHandler.postDelayed({
            executor.execute {
                // A newer hold replaces the token, and this stale timer then does nothing.
                if (token != connectionFailureHoldToken ||
                    isRwReconnectCircuitOpen(
                        System.currentTimeMillis(),
                        connectionFailureHoldUntilMs,
                    )
                ) {
                    return@execute
                }
                clearAutomaticConnectHold("cooldown_elapsed")
                restoreLastConnectedFromNativePrefs(
                    "circuit_breaker_expired",
                )
            }
        }, 15_050L)
    }

    /**
     * Ends a pending automatic reconnect that got no scan evidence before its deadline, and falls
     * back to a fresh-scan recovery without disconnecting.
     */
    private fun schedulePendingAutoReconnectTimeout(
        id: String,
        name: String,
        addressHint: String,
    ) {
        // The deadline is captured now. If it changes later, this timer is out of date and exits.
        val deadline = pendingAutoConnectDeadlineMs
        mainHandler.postDelayed({
            executor.execute {
                if (pendingAutoConnectId != id || pendingAutoConnectDeadlineMs != deadline ||
                    connectInFlight || currentDeviceId == id
                ) {
                    return@execute
                }
                // The pending slot is cleared before the connected check, so it is freed even when
                // the device is already connected.
                pendingAutoConnectId = null
                pendingAutoConnectDeadlineMs = 0L
                if (devices[id]?.connected == true) return@execute
                // This is how far past the deadline the check actually ran.
                val elapsedMs = System.currentTimeMillis() - deadline
                emitDebugLog(
                    "rw_auto_reconnect_preflight_expired",
                    mapOf(
                        "id" to id,
                        "syncActive" to rwHistoryBulkSyncActive,
                        "elapsedMs" to elapsedMs,
                    ),
                )
                scheduleFreshScanRecovery(
                    id = id,
                    name = name,
                    addressHint = addressHint,
                    device = null,
                    reason = "scan_evidence_missing_after_preflight",
                    disconnectCurrentTransport = false,
                )
            }
        }, (deadline - System.currentTimeMillis()).coerceAtLeast(1_000L) + 300L)
    }

}
