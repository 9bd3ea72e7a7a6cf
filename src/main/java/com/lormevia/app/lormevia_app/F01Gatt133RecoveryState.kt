/*
 * Immutable state machine that tracks a single recovery attempt for one target device, from scan
 * to reconnect, through bond repair, into blocked phases. Every transition returns a copy when its
 * precondition holds and otherwise returns the same instance, so events that do not apply are
 * ignored. New states come only from the companion factories, because the constructor is private.
 */
package com.lormevia.app.lormevia_app

internal data class F01Gatt133RecoveryState private constructor(
    val phase: Phase,
    val targetId: String?,
    val scanSessionId: Long,
    val resumeConnectionAfterBondRepair: Boolean
) {
    enum class Phase {
        IDLE,
        WAITING_FOR_SCAN,
        SCANNING,
        RECONNECTING,
        BOND_REPAIR_PENDING,
        BOND_REMOVAL_PENDING,
        BOND_CREATE_REQUESTED,
        BLOCKED_NOT_FOUND,
        BLOCKED_REPEATED_133,
        BLOCKED_BOND_REPAIR_ABORTED,
        BLOCKED_BOND_RESTORE_REQUIRED
    }

    /**
     * Only IDLE, built by idle(), has no target, so every other phase reports an attempt as used.
     */
    val attemptUsed: Boolean get() = !targetId.isNullOrBlank()
    val scanActive: Boolean get() = phase == Phase.WAITING_FOR_SCAN || phase == Phase.SCANNING
    /**
     * These four phases are never left by a scan or reconnect event. The only exits are
     * bondCreateRequested from the restore-required phase, or a new state from a factory or
     * blockedNotFound.
     */
    val blockedUntilUserAction: Boolean get() = phase == Phase.BLOCKED_NOT_FOUND ||
        phase == Phase.BLOCKED_REPEATED_133 ||
        phase == Phase.BLOCKED_BOND_REPAIR_ABORTED ||
        phase == Phase.BLOCKED_BOND_RESTORE_REQUIRED

    val notFoundTargetId: String?
        get() = targetId?.takeIf { phase == Phase.BLOCKED_NOT_FOUND }

    val terminalFailureTargetId: String?
        get() = targetId?.takeIf {
            phase == Phase.BLOCKED_REPEATED_133 ||
                phase == Phase.BLOCKED_BOND_REPAIR_ABORTED ||
                phase == Phase.BLOCKED_BOND_RESTORE_REQUIRED
        }

    val bondRestorationRequired: Boolean
        get() = phase == Phase.BOND_REMOVAL_PENDING ||
            phase == Phase.BLOCKED_BOND_RESTORE_REQUIRED

    fun isTarget(deviceId: String?): Boolean =
        !deviceId.isNullOrBlank() && targetId?.equals(deviceId.trim(), ignoreCase = true) == true

    /**
     * Both session id and device must match, so results from an earlier or different scan session
     * are ignored.
     */
    fun matchesScan(sessionId: Long, deviceId: String?): Boolean =
        phase == Phase.SCANNING && scanSessionId == sessionId && isTarget(deviceId)

    fun scanStarted(sessionId: Long): F01Gatt133RecoveryState =
        if (phase == Phase.WAITING_FOR_SCAN && sessionId > 0L) {
            copy(phase = Phase.SCANNING, scanSessionId = sessionId)
        } else {
            this
        }

    fun targetFound(sessionId: Long, deviceId: String): F01Gatt133RecoveryState =
        if (matchesScan(sessionId, deviceId)) {
            // Clearing the session id makes any later matchesScan false, so a duplicate scan hit
            // cannot move the phase again.
            copy(phase = Phase.RECONNECTING, scanSessionId = 0L)
        } else {
            this
        }

    fun bondRepairPending(): F01Gatt133RecoveryState =
        if (attemptUsed) {
            copy(
                phase = Phase.BOND_REPAIR_PENDING,
                scanSessionId = 0L,
                resumeConnectionAfterBondRepair = true
            )
        } else {
            this
        }

    fun bondRemovalPending(deviceId: String): F01Gatt133RecoveryState =
        if (phase == Phase.BOND_REPAIR_PENDING && isTarget(deviceId)) {
            copy(phase = Phase.BOND_REMOVAL_PENDING, scanSessionId = 0L)
        } else {
            this
        }

    fun bondCreateRequested(deviceId: String): F01Gatt133RecoveryState =
        if ((phase == Phase.BOND_REPAIR_PENDING ||
                phase == Phase.BOND_REMOVAL_PENDING ||
                phase == Phase.BLOCKED_BOND_RESTORE_REQUIRED) &&
            isTarget(deviceId)
        ) {
            copy(
                phase = Phase.BOND_CREATE_REQUESTED,
                scanSessionId = 0L
            )
        } else {
            this
        }

    fun cancelConnectionAfterBondRestoration(): F01Gatt133RecoveryState =
        if (bondRestorationRequired) copy(resumeConnectionAfterBondRepair = false) else this

    fun bondRestoreBlocked(deviceId: String): F01Gatt133RecoveryState =
        if (phase == Phase.BOND_REMOVAL_PENDING && isTarget(deviceId)) {
            copy(
                phase = Phase.BLOCKED_BOND_RESTORE_REQUIRED,
                scanSessionId = 0L,
                resumeConnectionAfterBondRepair = false
            )
        } else {
            this
        }

    fun bondRepairSuperseded(deviceId: String): F01Gatt133RecoveryState =
        if ((phase == Phase.BOND_REPAIR_PENDING || phase == Phase.BOND_CREATE_REQUESTED) &&
            isTarget(deviceId)
        ) {
            copy(
                phase = Phase.RECONNECTING,
                scanSessionId = 0L,
                resumeConnectionAfterBondRepair = false
            )
        } else {
            this
        }

    fun bondRepairAborted(deviceId: String): F01Gatt133RecoveryState =
        if ((phase == Phase.BOND_REPAIR_PENDING || phase == Phase.BOND_CREATE_REQUESTED) &&
            isTarget(deviceId)
        ) {
            copy(phase = Phase.BLOCKED_BOND_REPAIR_ABORTED, scanSessionId = 0L)
        } else {
            this
        }

    fun blockedNotFound(deviceId: String): F01Gatt133RecoveryState =
        deviceId.trim().takeIf { it.isNotEmpty() }
            ?.let { StateFactory.create(Phase.BLOCKED_NOT_FOUND, it) }
            ?: StateFactory.idle()

    fun blockedRepeated133(): F01Gatt133RecoveryState =
        if (attemptUsed) {
            copy(phase = Phase.BLOCKED_REPEATED_133, scanSessionId = 0L)
        } else {
            this
        }

    companion object StateFactory {
        fun idle(): F01Gatt133RecoveryState = F01Gatt133RecoveryState(
            phase = Phase.IDLE,
            targetId = null,
            scanSessionId = 0L,
            resumeConnectionAfterBondRepair = false
        )

        fun waitingForScan(deviceId: String): F01Gatt133RecoveryState =
            deviceId.trim().takeIf { it.isNotEmpty() }
                ?.let { create(Phase.WAITING_FOR_SCAN, it) }
                ?: idle()

        fun bondRestoreRequired(deviceId: String): F01Gatt133RecoveryState =
            deviceId.trim().takeIf { it.isNotEmpty() }
                ?.let { create(Phase.BLOCKED_BOND_RESTORE_REQUIRED, it) }
                ?: idle()

        /**
         * Every new state starts with session 0 and the resume flag false, whatever the phase.
         */
        private fun create(phase: Phase, targetId: String): F01Gatt133RecoveryState =
            F01Gatt133RecoveryState(
                phase = phase,
                targetId = targetId,
                scanSessionId = 0L,
                resumeConnectionAfterBondRepair = false
            )
    }
}
