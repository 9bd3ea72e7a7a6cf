package com.lormevia.app.lormevia_app

internal class F01Gatt133ScanRecoveryCoordinator(
    private val recoveryStore: F01Gatt133RecoveryStore,
    private val environment: Environment,
) {
    data class ScanStartResult(
        val ok: Boolean,
        val sessionId: Long = 0L,
        val reason: String = "",
    )

    interface Environment {
        fun schedule(delayMs: Long, block: () -> Unit)
        fun postToMain(block: () -> Unit)
        fun startScan(timeoutMs: Long): ScanStartResult
        fun stopScan(sessionId: Long?, reason: String, emitState: Boolean)
        fun appInForeground(): Boolean
        fun scheduleBondRepair(deviceId: String): Boolean
        fun emitConnectionState(
            state: String,
            deviceId: String,
            stage: String,
            status: Int? = null,
            reason: String? = null,
        )
        fun refreshNotification()
        fun connectRecoveredTarget(deviceId: String)
        fun trace(message: String)
    }

    /**
     * Drops any earlier recovery state. A blank id does nothing and returns false.
     */
    fun start(deviceId: String): Boolean {
        val normalized = deviceId.trim()
        if (normalized.isEmpty()) return false

        recoveryStore.replace(F01Gatt133RecoveryState.waitingForScan(normalized))
        environment.emitConnectionState(
            state = "connecting",
            deviceId = normalized,
            stage = "recovery_scanning",
            reason = "gatt_133_recovery",
        )
        environment.refreshNotification()
        // The scan starts after 250 ms on the main thread. startRegisteredScan checks the state
        // again, so a reset or another start in the meantime makes it do nothing.
        environment.schedule(SCAN_START_SETTLE_DELAY_MS) {
            environment.postToMain {
                startRegisteredScan(normalized)
            }
        }
        return true
    }

    @Synchronized
    fun onScanResult(
        sessionId: Long,
        deviceId: String,
        source: String,
        rssi: Int,
    ): Boolean {
        val current = recoveryStore.snapshot()
        val targetId = current.targetId ?: return false
        // Ignores results when idle, or when they come from another session or device.
        if (!current.matchesScan(sessionId, deviceId)) return false

        // targetFound runs against the latest state. The connect goes ahead only if that gives
        // RECONNECTING for the same target.
        val next = recoveryStore.update { state ->
            state.targetFound(
                sessionId = sessionId,
                deviceId = deviceId,
            )
        }
        if (
            next.phase != F01Gatt133RecoveryState.Phase.RECONNECTING ||
            !next.isTarget(targetId)
        ) {
            environment.trace(
                "gatt_133_recovery_target_skip reason=state_changed id=$deviceId"
            )
            return false
        }

        // The scan is stopped before the connect to the target is requested.
        environment.stopScan(sessionId, "gatt_133_target_found", emitState = true)
        environment.trace(
            "gatt_133_recovery_target_found id=$deviceId source=$source rssi=$rssi"
        )
        environment.connectRecoveredTarget(targetId)
        return true
    }

    @Synchronized
    fun onScanStopped(sessionId: Long, reason: String) {
        val current = recoveryStore.snapshot()
        val targetId = current.targetId ?: return
        // Matches against the target id, so only the stop of the current session ends recovery.
        if (!current.matchesScan(sessionId, targetId)) return
        finishNotFound(targetId, reason = "scan_$reason")
    }

    @Synchronized
    fun resetForUserAction() {
        // Read before the reset, so a scan is stopped only if one was running. A null session
        // stops whichever scan is active.
        val wasScanActive = recoveryStore.snapshot().scanActive
        recoveryStore.replace(F01Gatt133RecoveryState.idle())
        if (wasScanActive) {
            environment.stopScan(
                sessionId = null,
                reason = "user_connect_reset",
                emitState = true,
            )
        }
    }

    @Synchronized
    private fun startRegisteredScan(deviceId: String) {
        val current = recoveryStore.snapshot()
        if (!current.scanActive || !current.isTarget(deviceId)) return
        val result = environment.startScan(SCAN_TIMEOUT_MS)
        // A session id of zero or less counts as a failure even when ok is true. Zero is the
        // default for no session.
        if (!result.ok || result.sessionId <= 0L) {
            val reason = result.reason.ifBlank { "unknown" }
            environment.trace(
                "gatt_133_recovery_scan_failed id=$deviceId reason=$reason"
            )
            finishNotFound(deviceId, reason = "scan_start_failed")
            return
        }
        val next = recoveryStore.update { state ->
            state.scanStarted(result.sessionId)
        }
        // The recovery state may have moved on while the scan was starting.
        if (!next.matchesScan(result.sessionId, deviceId)) {
            environment.stopScan(
                sessionId = result.sessionId,
                reason = "gatt_133_start_superseded",
                emitState = false,
            )
            environment.trace(
                "gatt_133_recovery_scan_skip reason=state_changed id=$deviceId"
            )
            return
        }
        environment.trace(
            "gatt_133_recovery_scan_start id=$deviceId " +
                "session=${result.sessionId}"
        )
    }

    /**
     * This method is not synchronized itself. Both callers hold the coordinator lock.
     */
    private fun finishNotFound(deviceId: String, reason: String) {
        val normalized = deviceId.trim()
        val current = recoveryStore.snapshot()
        if (normalized.isEmpty()) return
        if (!current.scanActive || !current.isTarget(normalized)) return
        // Bond repair happens only in the foreground and only if scheduling accepts it. Otherwise
        // recovery ends as blocked and failed.
        if (
            environment.appInForeground() &&
            environment.scheduleBondRepair(normalized)
        ) {
            recoveryStore.update { state -> state.bondRepairPending() }
            environment.emitConnectionState(
                state = "connecting",
                deviceId = normalized,
                stage = "bond_repair_pending",
                status = 133,
                reason = reason,
            )
            environment.trace(
                "gatt_133_recovery_bond_repair_pending " +
                    "id=$normalized reason=$reason"
            )
            environment.refreshNotification()
            return
        }
        recoveryStore.update { state ->
            state.blockedNotFound(normalized)
        }
        environment.emitConnectionState(
            state = "failed",
            deviceId = normalized,
            stage = "recovery_not_found",
            reason = reason,
        )
        environment.trace(
            "gatt_133_recovery_not_found id=$normalized reason=$reason"
        )
        environment.refreshNotification()
    }

    private companion object {
        const val SCAN_TIMEOUT_MS: Long = 10_000L
        const val SCAN_START_SETTLE_DELAY_MS: Long = 250L
    }
}
