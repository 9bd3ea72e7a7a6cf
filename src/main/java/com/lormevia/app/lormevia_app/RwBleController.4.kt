package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val systemScanEvidenceAtMs = ConcurrentHashMap<String, Long>()
    private var currentDeviceId: String? = null
    private var currentDevice: BleDevice? = null

    @Volatile private var connectInFlight = false

    @Volatile private var rwScanning = false

    @Volatile private var connectionRecoveryScheduled = false

    @Volatile private var pendingAutoConnectId: String? = null

    @Volatile private var pendingAutoConnectName: String = ""

    @Volatile private var pendingAutoConnectAddress: String = ""

    @Volatile private var pendingAutoConnectDeadlineMs = 0L

    @Volatile private var connectionFailureHoldKeys: Set<String> = emptySet()

    @Volatile private var connectionFailureHoldUntilMs = 0L

    @Volatile private var connectionFailureHoldToken = 0

    @Volatile private var connectionRecoveryAttempts = 0

    @Volatile private var pendingAutoConnectWeakRssi: Int? = null

    @Volatile private var pendingAutoConnectWeakAtMs = 0L

    @Volatile private var pendingAutoConnectWeakId: String = ""

    @Volatile private var autoReconnectPolicyEnabled = false

    @Volatile private var nativeManualDisconnectHold = false

    @Volatile private var maintenanceOperationName: String? = null

    private fun newBleDeviceForConnect(
        identity: Sy02ScanIdentity?,
        cachedDevice: BleDevice?,
        id: String,
        name: String?,
        addressHint: String,
        bleMac: String,
        bleDeviceId: String,
        rawDataFlag: String,
    ): BleDevice = BleDevice().apply {
        // Each field prefers the scan identity, then the cached device, then the passed values,
        // skipping blanks. bleMac falls back to addressHint and finally id, so it is blank only
        // when id is. bleDeviceId and rawDataFlag may stay null. RSSI is 0 when nothing is known.
        this.bleName = identity?.name?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.bleName?.takeIf { it.isNotBlank() }
            ?: normalizedRwDisplayName(name)
        this.bleMac = identity?.bleMac?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.bleMac?.takeIf { it.isNotBlank() }
            ?: bleMac.takeIf { it.isNotBlank() }
            ?: addressHint.takeIf { it.isNotBlank() }
            ?: id
        this.bleDeviceId = identity?.bleDeviceId?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.bleDeviceId?.takeIf { it.isNotBlank() }
            ?: bleDeviceId.takeIf { it.isNotBlank() }
        this.rawDataFlag = identity?.rawDataFlag?.takeIf { it.isNotBlank() }
            ?: cachedDevice?.rawDataFlag?.takeIf { it.isNotBlank() }
            ?: rawDataFlag.takeIf { it.isNotBlank() }
        this.bleRssi = identity?.rssi ?: cachedDevice?.bleRssi ?: 0
    }

    // Connection ownership is keyed by hardware identity, not by the display name.
    private fun connectionIdentityKeys(
        id: String?,
        addressHint: String?,
        device: BleDevice? = null,
    ): Set<String> = incomingIdentityKeys(id, addressHint, device)

    private fun isAutomaticConnectHeld(
        id: String,
        addressHint: String?,
        bleMac: String?,
        bleDeviceId: String?,
        rawDataFlag: String?,
    ): Boolean {
        // Read the volatile set once so the empty check and the lookup see the same snapshot.
        val holdKeys = connectionFailureHoldKeys
        if (holdKeys.isEmpty()) return false
        // An expired hold is cleared here, on the next connect check, rather than by a timer.
        if (!isRwReconnectCircuitOpen(System.currentTimeMillis(), connectionFailureHoldUntilMs)) {
            clearAutomaticConnectHold("expired_on_connect")
            return false
        }
        // Blank inputs normalize to empty and are dropped, so they can never match a held key.
        val keys = setOf(id, addressHint, bleMac, bleDeviceId, rawDataFlag)
            .map { normalizeBleKey(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        return keys.any { holdKeys.contains(it) }
    }

    internal fun isConnectionTransactionActive(): Boolean {
        return isRwConnectionTransactionActive(
            connectInFlight,
            rwScanning,
            !pendingAutoConnectId.isNullOrBlank(),
            connectionRecoveryScheduled,
        )
    }

    private fun clearAutomaticConnectHold(reason: String?) {
        // Return when nothing is held, so the token and the recovery counter change only when a
        // real hold is cleared.
        if (connectionFailureHoldKeys.isEmpty() && connectionFailureHoldUntilMs <= 0L) return
        connectionFailureHoldKeys = emptySet()
        connectionFailureHoldUntilMs = 0L
        // Every real clear gives a new token value.
        connectionFailureHoldToken += 1
        connectionRecoveryAttempts = 0
        resetVerifiedDirectBudget("connection_failure_hold_cleared")
        emitDebugLog(
            "rw_connection_failure_hold_cleared",
            mapOf("reason" to reason),
        )
    }

    private fun automaticRestoreAllowed(overrideUserPolicy: Boolean): Boolean {
        // Automatic restore stays off while an SDK maintenance operation is running.
        return maintenanceOperationName == null &&
            (overrideUserPolicy || (autoReconnectPolicyEnabled && !nativeManualDisconnectHold))
    }

    fun setAutoReconnectPolicy(enabled: Boolean, manualDisconnectHold: Boolean): Boolean {
        autoReconnectPolicyEnabled = enabled
        nativeManualDisconnectHold = manualDisconnectHold
        prefs().edit()
            .putBoolean("auto_reconnect_policy_enabled", enabled)
            .putBoolean("manual_disconnect_hold", manualDisconnectHold)
            .apply()
        emitDebugLog(
            "rw_auto_reconnect_policy_updated",
            mapOf(
                "enabled" to enabled,
                "manualDisconnectHold" to manualDisconnectHold,
            ),
        )
        // The restore runs on the single-thread executor, off the caller's thread and in order
        // with other queued work.
        if (shouldKickRwRestoreAfterPolicyUpdate(enabled, manualDisconnectHold)) {
            executor.execute {
                restoreLastConnectedFromNativePrefs("auto_reconnect_policy_updated")
            }
        }
        return true
    }

    private fun targetKeys(id: String?, addressHint: String?): Set<String> {
        return setOf(normalizeBleKey(id), normalizeBleKey(addressHint))
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun deviceKeys(device: BleDevice?): Set<String> {
        return setOf(
            normalizeBleKey(device?.bleMac),
            normalizeBleKey(device?.bleDeviceId),
            normalizeBleKey(device?.rawDataFlag),
        )
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun scanEvidenceKeys(id: String?, device: BleDevice?): Set<String> {
        return buildSet {
            normalizeBleKey(id).takeIf { it.isNotEmpty() }?.let(::add)
            addAll(deviceKeys(device))
        }
    }

    private fun rememberSystemScanEvidence(id: String?, device: BleDevice?) {
        val now = System.currentTimeMillis()
        scanEvidenceKeys(id, device).forEach { key ->
            systemScanEvidenceAtMs[key] = now
        }
    }

    private fun hasFreshSystemScanEvidence(id: String?, device: BleDevice?): Boolean {
        val now = System.currentTimeMillis()
        // Evidence counts for 12 s. For example, at now = 20000, oldest = 8000: a stamp of 8000 is
        // fresh, and 7999 is pruned.
        val ttlMs = 12_000L
        val oldest = now - ttlMs
        // Stale entries are pruned on every check, keeping the map bounded by recent scans.
        systemScanEvidenceAtMs.entries.removeIf { it.value < oldest }
        return scanEvidenceKeys(id, device).any { key ->
            (systemScanEvidenceAtMs[key] ?: 0L) >= oldest
        }
    }

    private fun activeRwTargetKeys(): Set<String> {
        // A persisted target takes priority, so a stale live device cannot redirect matching once
        // a target is saved.
        val persistedTarget = restoreTargetFromAnyPrefs()
        val activeKeys = buildSet {
            addAll(targetKeys(persistedTarget?.first, persistedTarget?.third))
            // Fall back to the live device only when no persisted target is known.
            if (isEmpty()) addAll(targetKeys(currentDeviceId, currentDevice?.bleMac))
        }
            .filter { it.isNotEmpty() }
            .toSet()
        return activeKeys
    }

    private fun incomingIdentityKeys(
        id: String?,
        addressHint: String?,
        device: BleDevice? = null,
    ): Set<String> {
        return buildSet {
            addAll(targetKeys(id, addressHint))
            addAll(deviceKeys(device))
        }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun matchesActiveRwTarget(
        id: String?,
        addressHint: String?,
        device: BleDevice? = null,
    ): Boolean {
        val activeKeys = activeRwTargetKeys()
        // An empty target set accepts everything, so nothing is filtered before a target is known.
        if (activeKeys.isEmpty()) return true
        val incomingKeys = incomingIdentityKeys(id, addressHint, device)
        // An incoming event with no usable keys is accepted rather than rejected.
        if (incomingKeys.isEmpty()) return true
        return incomingKeys.any { activeKeys.contains(it) }
    }

    private fun callbackDeviceMatchesActiveTarget(device: BleDevice?): Boolean {
        val activeKeys = activeRwTargetKeys()
        if (activeKeys.isEmpty()) return true
        val deviceKeys = deviceKeys(device)
        if (deviceKeys.isEmpty()) return true
        return deviceKeys.any { activeKeys.contains(it) }
    }

    private fun scanDeviceMatchesActiveTarget(id: String?, device: BleDevice?): Boolean {
        val activeKeys = activeRwTargetKeys()
        if (activeKeys.isEmpty()) return true
        val scanKeys = incomingIdentityKeys(id, device?.bleMac, device)
        // Unlike the connect and callback checks, a scan result with no usable keys is rejected
        // while a target exists.
        if (scanKeys.isEmpty()) return false
        return scanKeys.any { activeKeys.contains(it) }
    }

    private fun looksLikeBleMac(value: String?): Boolean {
        val normalized = normalizeBleKey(value)
        // A value counts as a MAC only if its normalized form is exactly 12 characters of 0-9 or
        // a-f.
        return normalized.length == 12 && normalized.all { it in '0'..'9' || it in 'a'..'f' }
    }

    private fun resetPendingAutoConnect() {
        // Clearing the id also removes one input to isConnectionTransactionActive, which treats a
        // blank id as no pending connect.
        pendingAutoConnectId = null
        pendingAutoConnectName = ""
        pendingAutoConnectAddress = ""
        pendingAutoConnectDeadlineMs = 0L
        pendingAutoConnectWeakRssi = null
        // The weak-RSSI tracking is reset with the target so it cannot carry over to the next
        // pending connect.
        pendingAutoConnectWeakAtMs = 0L
        pendingAutoConnectWeakId = ""
    }

    private fun failPendingAutoConnect(
        id: String,
        name: String?,
        addressHint: String,
        reason: String,
        data: Map<String, Any?> = emptyMap(),
    ) {
        // putIfAbsent keeps an entry another thread inserted after the null check.
        devices[id] ?: run {
            devices.putIfAbsent(
                id,
                RwDeviceState(
                    id,
                    normalizedRwDisplayName(name),
                    addressHint.ifBlank { id },
                ),
            )
        }
        updateUiStatus(id, false, "failed", false)
        // Entries in data are added after the base keys, so a key in data replaces the matching
        // base value.
        sendEvent(
            "connection",
            mapOf(
                "id" to id,
                "state" to "failed",
                "name" to normalizedRwDisplayName(name),
                "vendor" to "rw",
                "source" to "rw",
                "addressHint" to addressHint.ifBlank { id },
                "reason" to reason,
            ) + data,
        )
        emitDebugLog(
            "rw_auto_reconnect_failed",
            mapOf(
                "id" to id,
                "name" to name,
                "addressHint" to addressHint,
                "reason" to reason,
            ) + data,
        )
    }

}
