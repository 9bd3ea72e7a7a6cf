/*
 * Stateless predicates that decide whether a failed connection may retry, repair its bond or start
 * a recovery scan. Inputs are caller-supplied trigger, stage and reason strings plus counters and
 * flags. Triggers and stages are trimmed and lowercased before comparison, while reasons must
 * match exactly. Every scheduling and scan check refuses when the app is not in the foreground.
 * shouldScheduleGattRetry applies its own gates before handing the final decision to
 * F01ReconnectPolicy.shouldRetry.
 */
package com.lormevia.app.lormevia_app

internal object F01ConnectionRecoveryPolicy {
    fun isWriteRecoveryTrigger(connectTrigger: String): Boolean =
        connectTrigger.trim().lowercase() in setOf(
            "reconnect_write_recovery",
            "write_recovery_retry",
        )

    /**
     * The budget is denied only when it has expired and the trigger is not write recovery, so
     * write recovery can keep retrying after expiry.
     */
    fun permitsRetryBudget(
        connectTrigger: String,
        foregroundBudgetExpired: Boolean,
    ): Boolean = !(foregroundBudgetExpired && !isWriteRecoveryTrigger(connectTrigger))

    /**
     * Blank triggers are never user-facing; "manual", and anything starting with "user" or
     * "foreground" (such as " User_Tap "), are.
     */
    fun isUserFacingTrigger(connectTrigger: String): Boolean {
        val normalized = connectTrigger.trim().lowercase()
        return normalized.isNotEmpty() &&
            (normalized == "manual" ||
                normalized.startsWith("user") ||
                normalized.startsWith("foreground"))
    }

    fun shouldScheduleDiscoveryRetry(
        stage: String,
        reason: String,
        connectTrigger: String,
        retryAlreadyUsed: Boolean,
        appInForeground: Boolean,
        oscillationCoolingDown: Boolean = false,
        status8Streak: Int = 0,
    ): Boolean {
        // Any single blocker ends the check; a status8Streak of 2 or more stops further discovery
        // retries.
        if (!appInForeground || oscillationCoolingDown || retryAlreadyUsed || status8Streak >= 2) {
            return false
        }

        // Example: stage " Discover " with trigger "discover_connect_retry_2" and reason
        // "disconnected_while_connecting" qualifies.
        return reason == "disconnected_while_connecting" &&
            stage.trim().lowercase() in setOf("discovering", "discover") &&
            (isUserFacingTrigger(connectTrigger.trim().lowercase()) ||
                connectTrigger.trim().lowercase() == "gatt_connect_retry" ||
                connectTrigger.trim().lowercase().startsWith("discover_connect_retry"))
    }

    fun shouldScheduleGattRetry(
        stage: String,
        reason: String,
        status: Int?,
        connectTrigger: String,
        retryTier: Int,
        retryMaxTier: Int,
        appInForeground: Boolean,
        oscillationCoolingDown: Boolean,
    ): Boolean {
        // A tier at or above retryMaxTier means no retries remain.
        if (!appInForeground || retryTier >= retryMaxTier) {
            return false
        }

        // User-facing triggers may retry during the oscillation cooldown; other triggers may not.
        if (oscillationCoolingDown && !isUserFacingTrigger(connectTrigger)) {
            return false
        }

        val normalizedStage = stage.trim().lowercase()
        if (normalizedStage !in setOf("connecting", "connect")) {
            return false
        }
        if (reason !in setOf("disconnected_while_connecting", "timeout")) {
            return false
        }
        // Apart from user-facing triggers, only write-recovery triggers and gatt_connect_retry, in
        // any case, pass.
        if (
            !isUserFacingTrigger(connectTrigger) &&
            !isWriteRecoveryTrigger(connectTrigger) &&
            !connectTrigger.trim().equals("gatt_connect_retry", ignoreCase = true)
        ) {
            return false
        }

        // "connect" is passed on as "connecting", so the delegate sees one stage name.
        return F01ReconnectPolicy.shouldRetry(
            if (normalizedStage == "connect") "connecting" else normalizedStage,
            status,
            retryTier,
            appInForeground,
        )
    }

    /**
     * All five conditions must hold: status 133 with a streak of 3 and a threshold of 3 qualifies,
     * while a streak of 2 does not.
     */
    fun shouldScheduleBondRepair(
        status: Int?,
        sameMac133FailureStreak: Int,
        bondRepairAlreadyUsed: Boolean,
        appInForeground: Boolean,
        oscillationCoolingDown: Boolean,
        threshold: Int,
    ): Boolean =
        appInForeground &&
            !oscillationCoolingDown &&
            !bondRepairAlreadyUsed &&
            status == 133 &&
            sameMac133FailureStreak >= threshold

    /**
     * Omitting transportFailureStreak leaves the default of 1, which is below the minimum of 2, so
     * such calls always return false.
     */
    fun shouldStartGatt133RecoveryScan(
        status: Int?,
        appInForeground: Boolean,
        recoveryAlreadyUsed: Boolean,
        deviceId: String,
        transportFailureStreak: Int = 1,
    ): Boolean =
        // Status=8 escalates to targeted rediscovery only after repeated failures.
        (status == 133 || status == 8) &&
            transportFailureStreak >= 2 &&
            appInForeground &&
            !recoveryAlreadyUsed &&
            deviceId.isNotBlank()

    /** Only a gatt_133_recovery connect to the current recovery target is authorized. */
    fun isGatt133RecoveryTargetAuthorized(
        targetId: String,
        recoveryTargetId: String?,
        connectTrigger: String,
    ): Boolean = targetId.trim().isNotEmpty() &&
        recoveryTargetId.orEmpty().trim().isNotEmpty() &&
            targetId.trim().equals(recoveryTargetId.orEmpty().trim(), ignoreCase = true) &&
        connectTrigger.trim().equals("gatt_133_recovery", ignoreCase = true)
}
