package com.lormevia.app.lormevia_app

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02ConnectionSyncStateMachine
import com.lormevia.app.lormevia_app.sy02.Sy02SessionLogger
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bridges the ring SDK callbacks to the app. Every connect request runs on the single-thread
 * executor, and mainHandler is used only to post delayed work back onto it. Results reach the app
 * through eventSink.
 */
class RwBleController(
    private val context: Context,
    private val eventSink: (String, Map<String, Any?>) -> Unit,
    private val onWarning: (String) -> Unit,
    private val onPermissionRequest: () -> Unit,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()
    private val sy02SessionLogger = Sy02SessionLogger(context)
    private val sy02SyncState = Sy02ConnectionSyncStateMachine()
    private var currentDevice: BleDevice? = null
    private var currentDeviceId: String? = null
    /**
     * 0 means no scan session. The scan-match wait then uses the current time as the session id.
     */
    @Volatile private var rwScanSessionId = 0L
    /**
     * Verified direct connects are allowed while the current time is before this value. At 0, any
     * real clock time is past it.
     */
    @Volatile private var rwScanThrottledUntilMs = 0L
    @Volatile private var rwSystemScanner: BluetoothLeScanner? = null
    @Volatile private var rwSystemScanCallback: ScanCallback? = null
    /**
     * Increases once per real connect attempt. Delayed checks capture the value and act only if it
     * is unchanged, so a newer attempt makes older ones inert. readyConnectionEpoch is 0 until an
     * attempt becomes ready.
     */
    @Volatile private var connectionEpoch = 0L
    @Volatile private var readyConnectionEpoch = 0L
    @Volatile private var transportConnected = false
    @Volatile private var lastTransportConnectedAtMs = 0L
    @Volatile private var postConnectReady = false
    @Volatile private var connectInFlight = false
    @Volatile private var activeConnectUserInitiated = false
    @Volatile private var activeConnectVerifiedDirect = false
    @Volatile private var verifiedDirectAttemptsThisTransaction = 0
    @Volatile private var connectionRecoveryAttempts = 0
    @Volatile private var connectionRecoveryToken = 0
    @Volatile private var sy02SyncRecoveryReconnect = false
    @Volatile private var nativeManualDisconnectHold: Boolean = false

    /**
     * These are set together when a connect waits for a scan match. The id plus the deadline also
     * suppress duplicate requests until the deadline passes.
     */
    @Volatile private var pendingAutoConnectId: String? = null
    @Volatile private var pendingAutoConnectName: String? = null
    @Volatile private var pendingAutoConnectAddress: String? = null
    @Volatile private var pendingAutoConnectDeadlineMs = 0L

    fun connect(
        id: String,
        name: String,
        addressHint: String,
        userInitiated: Boolean,
        bleMac: String = "",
        bleDeviceId: String = "",
        rawDataFlag: String = "",
        allowScanMatchWait: Boolean = true,
        allowVerifiedDirectConnect: Boolean = false,
    ) {
        executor.execute {
            if (userInitiated) {
                val activeTarget = currentDeviceId?.takeIf { it.isNotBlank() }
                // sessionActive is true only before post-connect readiness, and only when a
                // connect is in flight or transport, system GATT and SDK all report connected. A
                // null from either probe counts as not connected, because of the == true checks.
                val action = resolveRwConnectOwnership(
                    userInitiated = true,
                    sameTarget = activeTarget?.equals(id, ignoreCase = true) == true ||
                        activeTarget?.let { matchesActiveRwTarget(id, addressHint, currentDevice) } == true,
                    sessionActive = !postConnectReady && (
                        connectInFlight ||
                            (
                                transportConnected &&
                                    systemGattConnectedForCurrentDevice() == true &&
                                    sdkBleConnected() == true
                                )
                        ),
                    owningSessionIsUserInitiated = activeConnectUserInitiated,
                )
                when (action) {
                    // The user asked for the target that is already being connected, so the UI is
                    // refreshed from cached state and no new attempt starts.
                    RwConnectOwnershipAction.JOIN_USER_SESSION -> {
                        emitDebugLog(
                            "rw_manual_connect_join_user_session",
                            mapOf("id" to id, "transportConnected" to transportConnected),
                        )
                        val state = devices[id]
                        when {
                            !postConnectReady && transportConnected && state != null -> applyRwWaitingForProtocolUi(state)
                            transportConnected && state != null -> updateUiStatus(id, true, state.status, state.busy)
                            else -> updateConnectingUiStatus(id)
                        }
                        return@execute
                    }
                    RwConnectOwnershipAction.TAKE_OVER_AUTOMATIC_SESSION -> {
                        takeOverAutomaticConnectionForUser(
                            id,
                            name,
                            addressHint,
                            bleMac,
                            bleDeviceId,
                            rawDataFlag,
                            allowScanMatchWait,
                            allowVerifiedDirectConnect,
                        )
                        return@execute
                    }
                    // This branch does not return. After resetting holds, recovery counters and
                    // the SDK runtime, it falls through to the normal connect path below.
                    RwConnectOwnershipAction.START_NEW_SESSION -> {
                        clearAutomaticConnectHold("user_initiated")
                        // The persisted hold is cleared as well as the in-memory flag. apply()
                        // writes asynchronously.
                        nativeManualDisconnectHold = false
                        prefs().edit()
                            .putBoolean(KEY_MANUAL_DISCONNECT_HOLD, false)
                            .apply()
                        connectionRecoveryAttempts = 0
                        connectionRecoveryToken += 1
                        resetVerifiedDirectBudget("user_initiated")
                        // The status is read before the reset, so the reset sees the stage the
                        // failed attempt reached.
                        val stage = devices[id]?.status.orEmpty()
                        resetSdkRuntimeForReconnect(
                            reason = "manual_connect_after_failure",
                            requestedId = id,
                            bindTarget = true,
                            permitSyncRecovery = false,
                            allowUnclearedNativeRuntime = true,
                            stage = stage,
                        )
                    }
                }
            } else if (isAutomaticConnectHeld(id, addressHint, bleMac, bleDeviceId, rawDataFlag)) {
                resetPendingAutoConnect()
                emitDebugLog(
                    "rw_auto_connect_skip",
                    mapOf(
                        "reason" to "connection_failure_wait_user_retry",
                        "id" to id,
                        "addressHint" to addressHint,
                    )
                )
                return@execute
            }
            // Automatic connects are skipped while F01 is the active vendor. User connects still
            // proceed.
            if (!userInitiated && isF01ActiveVendor()) {
                resetPendingAutoConnect()
                emitDebugLog(
                    "rw_auto_connect_skip",
                    mapOf(
                        "reason" to "active_vendor_f01",
                        "id" to id,
                        "name" to name,
                        "addressHint" to addressHint,
                    )
                )
                return@execute
            }
            // An automatic connect must match the active target. Otherwise it fails the pending
            // request and does not retry.
            if (!userInitiated && !matchesActiveRwTarget(id, addressHint)) {
                resetPendingAutoConnect()
                failPendingAutoConnect(
                    reason = "active_target_mismatch",
                    id = id,
                    name = name,
                    addressHint = addressHint.ifBlank { id },
                    extra = mapOf("activeKeys" to activeRwTargetKeys().joinToString(",")),
                )
                return@execute
            }
            val activeDeviceId = currentDeviceId?.takeIf { it.isNotBlank() }
            // A second request for the device already being connected only refreshes the
            // connecting UI.
            if (connectInFlight && activeDeviceId == id) {
                updateConnectingUiStatus(id)
                return@execute
            }
            // This applies to user and automatic requests alike. A request for the same id before
            // pendingAutoConnectDeadlineMs is ignored, so repeated taps do not restart the scan
            // wait.
            pendingAutoConnectId?.takeIf {
                it.trim().equals(id, ignoreCase = true) && System.currentTimeMillis() < pendingAutoConnectDeadlineMs
            }?.let {
                emitDebugLog(
                    "rw_connect_duplicate_pending_ignored",
                    mapOf("id" to id, "deadlineMs" to pendingAutoConnectDeadlineMs),
                )
                updateConnectingUiStatus(id)
                return@execute
            }
            // Joining observes the protocol phase of a transport that is already up, instead of
            // tearing it down and reconnecting.
            val timelineBelongsToTarget = activeDeviceId == id || matchesActiveRwTarget(id, addressHint)
            if (
                RwProtocolObservationJoinRules.shouldJoin(
                    postConnectReady = postConnectReady,
                    transportConnected = transportConnected,
                    timelineBelongsToTarget = timelineBelongsToTarget,
                    systemGattConnected = systemGattConnectedForCurrentDevice(),
                    sdkConnected = sdkBleConnected(),
                )
            ) {
                joinRwProtocolObservation(id, if (userInitiated) "user_connect" else "auto_restore")
                return@execute
            }
            // A cached connected flag is trusted only when the ready epoch equals the current
            // epoch and transport, system GATT and SDK all agree. Anything else is stale, so it is
            // marked connecting and disconnected before a fresh attempt.
            if (devices[id]?.connected == true) {
                val existingState = devices[id]
                if (existingState != null && postConnectReady && transportConnected &&
                    readyConnectionEpoch == connectionEpoch &&
                    systemGattConnectedForCurrentDevice() == true &&
                    sdkBleConnected() == true
                ) {
                    updateUiStatus(id, true, "connected", busy = false)
                    emitDeviceState(existingState)
                    return@execute
                }
                emitDebugLog(
                    "rw_connect_existing_state_stale",
                    mapOf(
                        "id" to id,
                        "epoch" to connectionEpoch,
                        "readyEpoch" to readyConnectionEpoch,
                        "connectReady" to postConnectReady,
                        "transportConnected" to transportConnected,
                        "systemGattConnected" to systemGattConnectedForCurrentDevice(),
                        "sdkConnected" to sdkBleConnected(),
                    )
                )
                existingState?.connected = false
                existingState?.busy = true
                existingState?.status = "connecting"
                disconnectWithReason("stale_cached_connection_before_connect", id)
            }
            // Verified direct connects are allowed when requested or while the RW scan is throttled.
            val verifiedDirectAllowed =
                !(!allowVerifiedDirectConnect && System.currentTimeMillis() >= rwScanThrottledUntilMs)
            val immutableScanIdentity = if (verifiedDirectAllowed) {
                suppliedVerifiedSy02Identity(name, addressHint, bleMac, bleDeviceId, rawDataFlag)
                    ?.takeIf { identity ->
                        // A supplied identity is kept only when it shares a key with the target.
                        val targetKeys = setOf(
                            normalizeBleKey(id),
                            normalizeBleKey(addressHint),
                            normalizeBleKey(bleMac),
                        ).filter { it.isNotEmpty() }.toSet()
                        // If none of id, addressHint or bleMac yields a non-empty key, any
                        // supplied identity is accepted. A rejected or absent identity falls back
                        // to the persisted one.
                        targetKeys.isEmpty() || identity.normalizedKeys().any { it in targetKeys }
                    }
                    ?: persistedSy02IdentityForTarget(id, addressHint)
            } else {
                null
            }
            // For a user connect, prefer a cached SY02 scan device that has fresh system scan evidence.
            val scanMatchedDevice = if (userInitiated) {
                cachedScanDeviceForUserSy02Connect(id, addressHint, bleMac, bleDeviceId, rawDataFlag)
                    ?.takeIf { hasFreshSystemScanEvidence(id, it) }
            } else {
                null
            }
            // Lookup order: the scan-matched SY02 device first, then cache entries keyed by id,
            // addressHint, bleMac, bleDeviceId and rawDataFlag. The scan-page cache is tried last,
            // and only for user connects.
            val device = scanMatchedDevice
                ?: scannedBleDevices[id]
                ?: scannedBleDevices[addressHint]
                ?: scannedBleDevices[bleMac]
                ?: scannedBleDevices[bleDeviceId]
                ?: scannedBleDevices[rawDataFlag]
                ?: if (userInitiated) {
                    cachedScanDeviceForUserScanPageConnect(id, addressHint, name, bleMac, bleDeviceId, rawDataFlag)
                } else {
                    null
                }
            // Any cached device without fresh Android system scan evidence is dropped, whatever
            // path found it.
            val rejectedCachedDeviceForFreshScan = device != null && !hasFreshSystemScanEvidence(id, device)
            if (rejectedCachedDeviceForFreshScan) {
                emitDebugLog(
                    "rw_auto_reconnect_cached_scan_rejected",
                    mapOf(
                        "id" to id,
                        "addressHint" to addressHint,
                        "bleMac" to (device?.bleMac ?: ""),
                        "bleDeviceId" to (device?.bleDeviceId ?: ""),
                        "rawDataFlag" to (device?.rawDataFlag ?: ""),
                        "rssi" to device?.bleRssi,
                        "reason" to "no_recent_android_system_scan",
                    )
                )
            }
            val freshCachedDevice = device.takeUnless { rejectedCachedDeviceForFreshScan }
            // An automatic connect must not attach to a freshly scanned device whose identity
            // differs from the active target.
            if (!userInitiated && freshCachedDevice != null && !matchesActiveRwTarget(id, addressHint, freshCachedDevice)) {
                resetPendingAutoConnect()
                failPendingAutoConnect(
                    reason = "scan_device_identity_mismatch",
                    id = id,
                    name = name,
                    addressHint = addressHint.ifBlank { id },
                    extra = mapOf(
                        "bleMac" to (freshCachedDevice.bleMac ?: ""),
                        "bleDeviceId" to (freshCachedDevice.bleDeviceId ?: ""),
                        "rawDataFlag" to (freshCachedDevice.rawDataFlag.orEmpty()),
                    ),
                )
                return@execute
            }
            // A weak signal is only logged. The automatic connect still goes ahead.
            if (!userInitiated && freshCachedDevice != null && isWeakAutoReconnectSignal(freshCachedDevice.bleRssi)) {
                emitDebugLog(
                    "rw_auto_reconnect_cached_weak_signal_continue",
                    mapOf(
                        "id" to id,
                        "rssi" to freshCachedDevice.bleRssi,
                        "threshold" to RECONNECT_RSSI_MIN_DBM,
                    )
                )
            }
            // The identity is used for a direct connect only if the policy approves it. Among the
            // inputs are the per-transaction attempt count and whether a fresh scan device already
            // exists.
            val verifiedDirectIdentity = immutableScanIdentity.takeIf {
                RwDirectReconnectPolicy.canUseVerifiedDirectIdentity(
                    userInitiated = userInitiated,
                    allowVerifiedDirectConnect = verifiedDirectAllowed,
                    verifiedDirectAttemptsThisTransaction = verifiedDirectAttemptsThisTransaction,
                    hasIdentity = immutableScanIdentity != null,
                    hasScanEvidence = freshCachedDevice != null,
                )
            }
            verifiedDirectIdentity?.let(::rememberSy02ScanIdentity)
            // The reason is inferred from the caller's flag. If a direct connect was requested,
            // the budget is taken as spent; otherwise a fresh scan is required.
            if (immutableScanIdentity != null && verifiedDirectIdentity == null && !userInitiated) {
                emitDebugLog(
                    "rw_verified_direct_identity_skipped",
                    mapOf(
                        "id" to id,
                        "allowVerifiedDirectConnect" to verifiedDirectAllowed,
                        "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
                        "hasFreshScanEvidence" to (freshCachedDevice != null),
                        "reason" to if (allowVerifiedDirectConnect) {
                            "direct_budget_spent"
                        } else {
                            "recovery_requires_fresh_scan"
                        },
                    )
                )
            }
            // With no fresh device and no usable identity, the connect waits up to
            // PENDING_AUTO_CONNECT_TIMEOUT_MS for a scan to find the target. For example, now = 1
            // 000 000 gives a deadline of 1 008 000.
            if (freshCachedDevice == null && verifiedDirectIdentity == null && allowScanMatchWait) {
                pendingAutoConnectId = id
                pendingAutoConnectName = name.normalizedRwDisplayName()
                pendingAutoConnectAddress = addressHint.ifBlank { id }
                pendingAutoConnectDeadlineMs = System.currentTimeMillis() + PENDING_AUTO_CONNECT_TIMEOUT_MS
                devices.getOrPut(id) { RwDeviceState(id, name.normalizedRwDisplayName(), addressHint.ifBlank { id }) }
                updateConnectingUiStatus(id)
                emitDebugLog(
                    "rw_connect_wait_for_scan_match",
                    mapOf(
                        "id" to id,
                        "name" to name,
                        "addressHint" to addressHint.ifBlank { id },
                        "userInitiated" to userInitiated,
                        "bleMac" to bleMac,
                        "bleDeviceId" to bleDeviceId,
                        "rawDataFlag" to rawDataFlag,
                        "allowScanMatchWait" to allowScanMatchWait,
                        "cachedKeys" to scannedBleDevices.size,
                    )
                )
                // Restart the SDK scan so the target can be matched from fresh results.
                runCatching { ScanBleService.getService().stopScan() }
                try {
                    ScanBleService.getService().startScan(true, null)
                } catch (error: Exception) {
                    emitDebugLog(
                        "rw_connect_scan_match_start_failed",
                        mapOf("id" to id, "error" to (error.message ?: error.javaClass.simpleName)),
                    )
                }
                // Schedule a system fallback scan unless a system scan is already running.
                val scanSession = if (rwScanSessionId > 0L) rwScanSessionId else System.currentTimeMillis()
                // A system scan counts as running only when both the scanner and its callback are
                // set.
                val alreadyActive = rwSystemScanner != null && rwSystemScanCallback != null
                if (!alreadyActive) {
                    scheduleSystemFallbackScan(scanSession, id, pendingAutoConnectDeadlineMs)
                }
                emitDebugLog(
                    "rw_connect_system_scan_evidence_wait",
                    mapOf(
                        "id" to id,
                        "sessionId" to scanSession,
                        "started" to alreadyActive,
                        "scheduled" to !alreadyActive,
                        "alreadyActive" to alreadyActive,
                    )
                )
            }
            // This has the same condition as the block above, so whenever that block runs, this
            // one also runs. It schedules the timeout and ends the call, so no connect is issued
            // without a scan match.
            if (freshCachedDevice == null && verifiedDirectIdentity == null && allowScanMatchWait) {
                pendingAutoConnectId = id
                pendingAutoConnectName = name.normalizedRwDisplayName()
                pendingAutoConnectAddress = addressHint.ifBlank { id }
                emitDebugLog(
                    "rw_auto_reconnect_wait_for_bound_scan_match",
                    mapOf(
                        "id" to id,
                        "name" to name,
                        "addressHint" to addressHint.ifBlank { id },
                        "fallback" to "fail_without_scan_match",
                    )
                )
                schedulePendingAutoReconnectTimeout(id, name, addressHint.ifBlank { id })
                return@execute
            }
            // The epoch is incremented before it is captured, and readiness is cleared, so the
            // ready check above fails until this attempt becomes ready.
            connectionEpoch += 1
            val epochForConnection = connectionEpoch
            resetPostConnectSessionState()
            transportConnected = false
            lastTransportConnectedAtMs = 0L
            readyConnectionEpoch = 0L
            connectInFlight = true
            activeConnectUserInitiated = userInitiated
            // A direct connect counts as verified only when no fresh scan device exists. A fresh
            // device always wins.
            val verifiedDirect = freshCachedDevice == null && verifiedDirectIdentity != null
            activeConnectVerifiedDirect = verifiedDirect
            // Only automatic direct attempts consume the budget. A user-initiated start resets it.
            if (verifiedDirect && !userInitiated) verifiedDirectAttemptsThisTransaction += 1
            // A scan-derived identity is preferred. The verified identity is used only when none
            // resolves.
            val immutableIdentity = resolveSy02ScanIdentity(
                id, addressHint, bleMac, bleDeviceId, rawDataFlag, freshCachedDevice,
            ) ?: verifiedDirectIdentity
            val selected = newBleDeviceForConnect(
                immutableIdentity, freshCachedDevice, id, name, addressHint, bleMac, bleDeviceId, rawDataFlag,
            )
            currentDevice = selected
            currentDeviceId = id
            devices.getOrPut(id) { RwDeviceState(id, name.normalizedRwDisplayName(), addressHint.ifBlank { id }) }
            updateConnectingUiStatus(id)
            // While the sync state machine waits for a reconnect, the UI shows "syncing" rather
            // than "connecting".
            val isStrongSy02SyncRecoveryReconnect = sy02SyncState.isWaitingForReconnect()
            sendEvent("connection", mapOf(
                "id" to id,
                "state" to "connecting",
                "connected" to false,
                "status" to if (isStrongSy02SyncRecoveryReconnect) "syncing" else "connecting",
                "busy" to true,
                "name" to name.normalizedRwDisplayName(),
                "vendor" to RW_VENDOR_ID,
                "source" to RW_VENDOR_ID,
                "addressHint" to addressHint.ifBlank { id },
                "stage" to if (freshCachedDevice == null && verifiedDirectIdentity != null)
                    "verified_identity_direct" else "connect",
                "allowScanMatchWait" to allowScanMatchWait,
            ))
            try {
                val isSy02ConnectReason = if (sy02SyncRecoveryReconnect) {
                    "sync_recovery_reconnect"
                } else {
                    "connect"
                }
                sy02SessionLogger.beginConnection(
                    reason = isSy02ConnectReason,
                    fields = mapOf(
                        "id" to id,
                        "name" to name.normalizedRwDisplayName(),
                        "address" to (selected.bleMac ?: addressHint.ifBlank { id }),
                        "userInitiated" to userInitiated,
                    ),
                )
                emitDebugLog("rw_connect_start", mapOf(
                    "id" to id,
                    "name" to name,
                    "addressHint" to addressHint.ifBlank { id },
                    "userInitiated" to userInitiated,
                    "requestedBleMac" to bleMac,
                    "requestedBleDeviceId" to bleDeviceId,
                    "requestedRawDataFlag" to rawDataFlag,
                    "cachedDevice" to (freshCachedDevice != null),
                    "allowScanMatchWait" to allowScanMatchWait,
                    "directFallback" to (freshCachedDevice == null && !allowScanMatchWait),
                    "aggressiveSy02ScanConnect" to (scanMatchedDevice != null),
                    "immutableScanIdentity" to (immutableIdentity != null),
                    "verifiedDirectIdentity" to verifiedDirect,
                    "verifiedDirectAttempts" to verifiedDirectAttemptsThisTransaction,
                    "identitySource" to (immutableIdentity?.source?.name ?: "none"),
                    "scanPageCachedDevice" to (freshCachedDevice != null && scanMatchedDevice == null && userInitiated && name.isSy02ScanName()),
                    "bleMac" to (selected.bleMac ?: ""),
                    "bleDeviceId" to (selected.bleDeviceId ?: ""),
                    "rawDataFlag" to (selected.rawDataFlag ?: ""),
                ))
                recordSy02NativeBleEvidence("DHBleSdk.setConnectBleCallback", mapOf(
                    "RingConnectBleCallback" to "RwBleController",
                    "BluetoothDevice.getAddress" to (selected.bleMac ?: addressHint.ifBlank { id }),
                ))
                // The callback is registered before connectDeviceWithModel, so events raised
                // during the connect reach a handler bound to this attempt's epoch.
                DHBleSdk.setConnectBleCallback(ringConnectCallbackForEpoch(epochForConnection))
                // An automatic verified direct connect is abandoned for a scan if system GATT and
                // the SDK disagree before it starts.
                if (
                    !userInitiated &&
                    verifiedDirect &&
                    RwDirectReconnectPolicy.isGattHalfOpen(
                        systemGattConnectedForCurrentDevice(),
                        sdkBleConnected(),
                    )
                ) {
                    emitDebugLog(
                        "rw_verified_direct_half_open_before_connect",
                        mapOf(
                            "id" to id,
                            "sdkConnected" to sdkBleConnected(),
                            "systemGattConnected" to systemGattConnectedForCurrentDevice(),
                        ),
                    )
                    abortUnconfirmedDirectHandshakeToScan(
                        id = id,
                        name = name,
                        address = addressHint.ifBlank { id },
                        device = selected,
                        reason = "verified_direct_gatt_half_open",
                    )
                    return@execute
                }
                recordSy02NativeBleEvidence("DHBleSdk.connectDeviceWithModel", mapOf(
                    "BleDevice.bleName" to (selected.bleName ?: ""),
                    "BleDevice.bleMac" to (selected.bleMac ?: ""),
                    "BleDevice.bleDeviceId" to (selected.bleDeviceId ?: ""),
                    "BleDevice.rawDataFlag" to (selected.rawDataFlag ?: ""),
                    "userInitiated" to userInitiated,
                    "verifiedIdentityDirect" to verifiedDirect,
                ))
                DHBleSdk.connectDeviceWithModel(selected)
                // Probe early whether the SDK reports the connection.
                scheduleEarlySdkConnectedProbe(selected, id, epochForConnection, 1)
                if (verifiedDirect) {
                    // A verified direct attempt uses its own handshake timeout in place of the
                    // generic watchdog.
                    scheduleVerifiedDirectHandshakeTimeout(selected, id, name, addressHint.ifBlank { id }, epochForConnection)
                } else {
                    // Watchdog for an attempt that never becomes ready.
                    mainHandler.postDelayed({ executor.execute { if (connectionEpoch == epochForConnection && !postConnectReady) {
                        // This runs 8 000 ms after the connect, on the executor. It acts only if
                        // no later attempt changed the epoch and this attempt never became ready.
                        // Unlike the other disconnects here, it passes clearTarget = false.
                        emitDebugLog("rw_connect_timeout_watchdog", mapOf("id" to id, "bleMac" to (selected.bleMac ?: addressHint)))
                        disconnectWithReason("rw_connect_timeout_watchdog", id, clearTarget = false)
                        updateUiStatus(id, false, "failed", busy = false)
                        sendEvent("connection", mapOf(
                            "id" to id,
                            "state" to "failed",
                            "name" to name,
                            "vendor" to RW_VENDOR_ID,
                            "source" to RW_VENDOR_ID,
                            "addressHint" to addressHint.ifBlank { id },
                            "reason" to "rw_connect_timeout_watchdog",
                            "allowScanMatchWait" to false,
                        ))
                    } } }, 8_000L)
                }
            } catch (error: Exception) {
                // connectInFlight is cleared first, so the failure is not mistaken for an attempt
                // still in progress.
                connectInFlight = false
                disconnectWithReason("connect_exception", id)
                recordSy02NativeBleEvidence("DHBleSdk.connectDeviceWithModel", mapOf(
                    "BleDevice.bleMac" to (selected.bleMac ?: addressHint.ifBlank { id }),
                    "throwable" to error.javaClass.simpleName,
                    "message" to (error.message ?: ""),
                ))
                updateUiStatus(id, false, "failed", busy = false)
                sendEvent("connection", mapOf(
                    "id" to id,
                    "state" to "failed",
                    "name" to name,
                    "vendor" to RW_VENDOR_ID,
                    "source" to RW_VENDOR_ID,
                    "addressHint" to addressHint.ifBlank { id },
                    "reason" to (error.message ?: "connect_failed"),
                ))
            }
        }
    }

    companion object {
        private const val RW_VENDOR_ID = "rw"
        private const val KEY_MANUAL_DISCONNECT_HOLD = "manual_disconnect_hold"
        /**
         * This bounds both the scan-match wait and the window in which duplicate requests for the
         * same id are ignored.
         */
        private const val PENDING_AUTO_CONNECT_TIMEOUT_MS = 8_000L
        /**
         * This is the threshold reported in the weak-signal log. A weaker reading does not block
         * the connect.
         */
        private const val RECONNECT_RSSI_MIN_DBM: Int = -90
    }
}
