package com.lormevia.app.lormevia_app

import android.content.Context
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingBleError
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController(
    private val context: Context,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    @Volatile private var connectInFlight = false
    @Volatile private var connectionEpoch = 0L
    @Volatile private var connectionRecoveryScheduled = false
    @Volatile private var connectionRecoveryToken = 0
    private var currentDevice: BleDevice? = null
    private var currentDeviceId: String? = null
    @Volatile private var pendingAutoConnectId: String? = null
    @Volatile private var pendingAutoConnectWeakAtMs = 0L
    @Volatile private var pendingAutoConnectWeakRssi: Int? = null
    @Volatile private var postConnectReadyToken = 0
    @Volatile private var rwScanSessionId = 0L
    @Volatile private var syncSessionId = 0
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    /**
     * A single daemon thread runs the queued work in order and does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "rw-ble-controller").apply {
            isDaemon = true
        }
    }
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()
    @Volatile private var pendingAutoConnectWeakId: String? = null
    @Volatile private var nativeManualDisconnectHold = false

    // Runs once the pending auto reconnect scan deadline passes without a match.
    private fun onPendingAutoReconnectTimeout(id: String, deadlineMs: Long, name: String?, addressHint: String?) {
        executor.execute {
            val pendingId = pendingAutoConnectId?.trim()
            // A timeout from an older target or one that fires early does nothing. A null pending
            // id becomes an empty string, which never equals a non-blank id, and ids are compared
            // without regard to case.
            if (!(pendingId ?: "").equals(id, ignoreCase = true) || System.currentTimeMillis() < deadlineMs) {
                return@execute
            }
            // The weak-signal details are read before resetPendingAutoConnect so the failure
            // report still has them.
            val weakRssi = pendingAutoConnectWeakRssi
            val weakId = pendingAutoConnectWeakId
            val weakAtMs = pendingAutoConnectWeakAtMs
            resetPendingAutoConnect()
            try {
                // A failed scan stop is ignored so the timeout still finishes its cleanup.
                ScanBleService.getService().stopScan()
            } catch (_: Throwable) {
            }
            stopSystemFallbackScan(rwScanSessionId)
            // Reaching the device or starting a connect before the deadline cancels the failure.
            if (devices[id]?.connected == true || connectInFlight) {
                return@execute
            }
            // Any weak-signal sighting during the scan changes the reason from scan_no_target to
            // weak_signal.
            val reason = if (weakRssi != null) "weak_signal" else "scan_no_target"
            // A scheduled fresh-scan recovery takes the place of the hold and the failure report.
            if (scheduleFreshScanRecovery(id, name, addressHint, null, reason, false)) {
                return@execute
            }
            holdAutomaticConnectAfterTerminalFailure(id, addressHint, null)
            // weakAgeMs is null when no weak signal was seen. For example, weakAtMs 1000 and now
            // 4000 gives 3000.
            failPendingAutoConnect(
                id,
                name,
                addressHint,
                reason,
                mapOf(
                    "stage" to "auto_reconnect_scan_timeout",
                    "weakRssi" to weakRssi,
                    "weakId" to weakId,
                    "weakAgeMs" to if (weakAtMs > 0L) System.currentTimeMillis() - weakAtMs else null,
                )
            )
            emitDebugLog(
                "rw_auto_reconnect_scan_match_timeout",
                mapOf(
                    "id" to id,
                    "name" to name,
                    "addressHint" to addressHint,
                    "deadlineMs" to deadlineMs,
                    "fallback" to "failed_without_direct_connect",
                    "reason" to reason,
                    "weakRssi" to weakRssi,
                )
            )
        }
    }

    /**
     * manualHold defaults to true, so a plain disconnect saves the hold.
     */
    fun disconnect(id: String, manualHold: Boolean = true) {
        disconnectNow(id, manualHold)
    }

    private fun refreshResidentNotification(state: RwDeviceState, status: String = state.status) {
        // A blank name or an SY02 scan name is shown as "SY02".
        val title = if (!isSy02ScanName(state.name) && state.name.isNotBlank()) state.name else "SY02"
        // A null battery level or one outside 0..100 is left out of the text.
        val battery = state.batteryPercent?.takeIf { it in 0..100 }
        // "connecting" uses the same label as "syncing". An unknown status falls back to the
        // connected flag.
        val label = when (status.trim().lowercase(Locale.ROOT)) {
            "syncing" -> "同步中"
            "disconnected" -> "未连接"
            "failed" -> "连接异常"
            "connecting" -> "同步中"
            "connected" -> "已连接"
            else -> if (state.connected) "已连接" else "未连接"
        }
        // For example, connected with battery 80 gives "已连接 · 电量 80%".
        val text = if (battery != null) "$label · 电量 $battery%" else label
        SampleBleService.updateForegroundNotification(
            context,
            title,
            text,
            "assets/images/logoV1.png",
            "rw",
        )
    }

    fun refreshResidentNotificationFromFlutter(id: String, name: String, batteryPercent: Int?) {
        // A blank id means the connected device. If there is no matching state, nothing is
        // updated.
        val state = (if (id.isNotBlank()) devices[id] else connectedState()) ?: return
        if (name.isNotBlank()) {
            state.name = name
        }
        // A missing or out-of-range battery value keeps the previously stored level.
        if (batteryPercent != null && batteryPercent in 0..100) {
            state.batteryPercent = batteryPercent
        }
        // A blank stored status is shown as connected.
        refreshResidentNotification(state, state.status.ifBlank { "connected" })
    }

    private fun disconnectNow(
        id: String,
        manualHold: Boolean = true,
        silentBackgroundRelease: Boolean = false,
    ) {
        // The active id is read before any state is cleared, so it is included in the targets.
        val activeId = currentDeviceId?.takeIf { it.isNotBlank() }
        connectInFlight = false
        connectionRecoveryScheduled = false
        // Raising the token makes any recovery scheduled earlier see a different token.
        connectionRecoveryToken += 1
        if (manualHold) {
            nativeManualDisconnectHold = true
            // The manual hold is also saved, so it survives a restart.
            prefs().edit().putBoolean("manual_disconnect_hold", true).apply()
        }
        resetPendingAutoConnect()
        resetPostConnectSessionState()
        // Raising the token marks any post-connect readiness still pending as belonging to an
        // older connection.
        postConnectReadyToken += 1
        // Stop any realtime stream and active history sync as a connection drop would.
        emitRealtimeStoppedForActive("disconnected")
        finishHistorySyncFailedIfActive(syncSessionId, "disconnected")
        disconnectWithReason(if (manualHold) "manual_disconnect" else "background_release", id)
        // Mark the requested, active and any busy devices disconnected right away.
        val targetIds = mutableSetOf<String>()
        if (id.isNotBlank()) targetIds.add(id)
        activeId?.let(targetIds::add)
        // Busy, syncing and connecting devices are included so none stays stuck in a transient
        // state after the disconnect.
        devices.filterValues { it.connected || it.busy || it.status == "syncing" || it.status == "connecting" }
            .keys.forEach(targetIds::add)
        targetIds.forEach { targetId ->
            devices[targetId]?.apply {
                connected = false
                busy = false
                status = "disconnected"
                // A silent background release updates the stored state but sends no UI update or
                // event.
                if (!silentBackgroundRelease) {
                    updateUiStatus(targetId, false, "disconnected", busy = false)
                }
            }
        }
        if (activeId == null || targetIds.contains(activeId)) {
            currentDevice = null
            currentDeviceId = null
        }
        if (!silentBackgroundRelease) {
            sendEvent(
                "connection",
                mapOf(
                    "id" to id,
                    "state" to "disconnected",
                    "vendor" to "rw",
                    "source" to "rw",
                    "manualHold" to manualHold
                )
            )
        }
    }

    /**
     * Releases the RW device when switching to another vendor: forgets the preferred
     * device, clears the stored RW state and disconnects the active device.
     */
    fun suppressAutoReconnectForSwitching(): Boolean {
        // The active id is read before currentDeviceId is cleared below, so that device can still
        // be disconnected.
        val activeId = currentDeviceId?.takeIf { it.isNotBlank() }
        connectInFlight = false
        resetPendingAutoConnect()

        // Forget the preferred RW device so it is not reconnected after switching vendors.
        currentDeviceId = null
        currentDevice = null
        flutterPrefs()
            .edit()
            .remove("flutter.rw_ble.preferred.id")
            .remove("flutter.rw_ble.preferred.name")
            .remove("flutter.rw_ble.preferred.address")
            .apply()
        // Clearing the whole store also removes the saved manual_disconnect_hold flag.
        prefs().edit().clear().apply()

        // Returns false only when the disconnect or the UI update throws. The stored preferences
        // are already removed by then.
        return try {
            disconnectWithReason(
                "switch_to_other_vendor",
                activeId ?: ""
            )
            activeId?.let { id ->
                devices[id]?.connected = false
                devices[id]?.busy = false
                updateUiStatus(id, false, "disconnected", busy = false)
                sendEvent(
                    "connection",
                    mapOf(
                        "id" to id,
                        "state" to "disconnected",
                        "vendor" to "rw",
                        "source" to "rw",
                    )
                )
            }
            true
        } catch (error: Exception) {
            emitDebugLog(
                "rw_suppress_auto_reconnect_failed",
                mapOf("error" to (error.message ?: error.javaClass.simpleName))
            )
            false
        }
    }

    /**
     * Each connect attempt gets its own callback that carries that attempt's epoch. A callback
     * from an earlier attempt then fails the epoch check in the handlers and cannot change the
     * current state.
     */
    private fun ringConnectCallbackForEpoch(epoch: Long): RingConnectBleCallback {
        return object : RingConnectBleCallback {
            override fun onRingConnecting(device: BleDevice?) {
                handleRingConnecting(epoch, device)
            }

            override fun onRingConnected(device: BleDevice?) {
                handleRingConnected(epoch, device)
            }

            override fun onRingConnectFailed(device: BleDevice?, reason: RingBleError) {
                handleRingConnectFailed(epoch, device, reason)
            }

            override fun onRingDidFunctionMenu(device: BleDevice?, supportMenuBean: SupportMenuBean) {
                handleRingDidFunctionMenu(epoch, device, supportMenuBean)
            }
        }
    }

    /**
     * The class-level callback passes the current epoch, so it never fails the epoch check. Only
     * the target-match check can reject it.
     */
    override fun onRingConnecting(device: BleDevice?) {
        handleRingConnecting(connectionEpoch, device)
    }

    private fun handleRingConnecting(epoch: Long, device: BleDevice?) {
        if (epoch != connectionEpoch) {
            emitDebugLog(
                "rw_connecting_callback_ignored_old_epoch",
                mapOf("callbackEpoch" to epoch, "currentEpoch" to connectionEpoch),
            )
            return
        }
        recordSy02NativeBleEvidence(
            api = "RingConnectBleCallback.onRingConnecting",
            data = mapOf(
                "BleDevice.bleName" to (device?.bleName ?: ""),
                "BleDevice.bleMac" to (device?.bleMac ?: ""),
                "BleDevice.bleDeviceId" to (device?.bleDeviceId ?: ""),
                "BleDevice.rawDataFlag" to (device?.rawDataFlag ?: "")
            ),
        )
        // The active target id takes priority over the callback's MAC.
        val id = currentDeviceId?.takeIf { it.isNotBlank() } ?: device?.bleMac?.takeIf { it.isNotBlank() }
        // Ignore connecting callbacks for a device other than the active target.
        if (!callbackDeviceMatchesActiveTarget(device) || !matchesActiveRwTarget(id, device?.bleMac, device)) {
            emitDebugLog(
                "rw_connecting_callback_rejected",
                mapOf(
                    "reason" to "active_target_mismatch",
                    "id" to (id ?: ""),
                    "callbackMac" to (device?.bleMac ?: ""),
                    "callbackDeviceId" to (device?.bleDeviceId ?: ""),
                    "activeKeys" to activeRwTargetKeys().joinToString(",")
                )
            )
            return
        }
        id?.let {
            // The previous state is read before the UI update and supplies the name and address
            // fallbacks.
            val previous = devices[it]
            updateConnectingUiStatus(it)
            // While sy02SyncState waits for a reconnect, the status is reported as syncing instead
            // of connecting.
            sendEvent(
                "connection",
                mapOf(
                    "id" to it,
                    "state" to "connecting",
                    "connected" to false,
                    "status" to if (sy02SyncState.isWaitingForReconnect()) {
                        "syncing"
                    } else {
                        "connecting"
                    },
                    "busy" to true,
                    "name" to (previous?.name ?: device?.bleName ?: "SY02"),
                    "vendor" to "rw",
                    "source" to "rw",
                    "addressHint" to (device?.bleMac ?: if (previous != null) previous.addressHint else it)
                )
            )
        }
    }

    override fun onRingConnected(device: BleDevice?) {
        handleRingConnected(connectionEpoch, device)
    }
}
