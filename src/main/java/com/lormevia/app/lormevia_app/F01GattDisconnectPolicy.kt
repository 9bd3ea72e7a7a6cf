package com.lormevia.app.lormevia_app

internal fun shouldSkipGattDisconnectedAfterConnectFail(
    wasReady: Boolean,
    connectingId: String?,
    connectStage: String,
): Boolean {
    // The attempt is skipped only if the link was not ready, connectingId is null or blank, and
    // the stage, trimmed and lowercased, is failed or idle.
    if (wasReady) return false
    if (!connectingId.isNullOrBlank()) return false
    val stage = connectStage.trim().lowercase()
    return stage == "failed" || stage == "idle"
}

internal fun resolveGattDisconnectRoute(
    wasReady: Boolean,
    connectingId: String?,
    connectStage: String,
    otaInProgress: Boolean,
    otaWaitingForChannel: Boolean,
): F01GattDisconnectRoute {
    if (
        shouldSkipGattDisconnectedAfterConnectFail(
            wasReady = wasReady,
            connectingId = connectingId,
            connectStage = connectStage,
        )
    ) {
        return F01GattDisconnectRoute.IGNORE_FINALIZED_ATTEMPT
    }
    // This stage match is exact and case-sensitive.
    if (
        otaInProgress &&
        otaWaitingForChannel &&
        (connectStage == "ota_connecting" || connectStage == "ota_discovering")
    ) {
        return F01GattDisconnectRoute.OTA_MODE_SWITCH
    }
    // Example: connectingId "" with stage "connecting" ends up here as a failed attempt.
    if (!wasReady && connectingId != null) {
        return F01GattDisconnectRoute.CONNECT_ATTEMPT_FAILED
    }
    return F01GattDisconnectRoute.NORMAL_DISCONNECT
}

internal fun planReadyDisconnectRecovery(
    wasReady: Boolean,
    status: Int,
    readyDurationMs: Long,
    currentFailureStreak: Int,
    oscillationTransitions: Int,
    oscillationThreshold: Int,
    appInForeground: Boolean,
    stableWindowMs: Long = 30_000L,
): ReadyDisconnectRecoveryPlan {
    val shouldNotifyForeground = oscillationTransitions >= oscillationThreshold
    // When the link was not ready, backoff follows the threshold alone and never notifies.
    if (!wasReady) {
        return ReadyDisconnectRecoveryPlan(
            readyRecovery = null,
            oscillationRecoveryDue = shouldNotifyForeground,
            shouldBackoffOscillation = shouldNotifyForeground,
            shouldDeferBackground = false,
            shouldNotifyForeground = false,
        )
    }

    val readyRecovery = resolveReadyDisconnectRecoveryState(
        status = status,
        readyDurationMs = readyDurationMs,
        currentFailureStreak = currentFailureStreak,
        stableWindowMs = stableWindowMs,
    )
    // A disconnect that raised the streak resets oscillation, so it does not back off.
    val shouldBackoffOscillation =
        shouldNotifyForeground && !readyRecovery.shouldResetOscillation
    return ReadyDisconnectRecoveryPlan(
        readyRecovery = readyRecovery,
        oscillationRecoveryDue = shouldNotifyForeground,
        shouldBackoffOscillation = shouldBackoffOscillation,
        shouldDeferBackground = shouldBackoffOscillation && !appInForeground,
        shouldNotifyForeground = shouldBackoffOscillation && appInForeground,
    )
}

internal fun resolveReadyDisconnectRecoveryState(
    status: Int,
    readyDurationMs: Long,
    currentFailureStreak: Int,
    stableWindowMs: Long = 30_000L,
): ReadyDisconnectRecoveryState {
    // A negative duration counts as zero, which is a short session.
    val durationMs = readyDurationMs.coerceAtLeast(0L)
    // Statuses 0 and 22 never raise the streak. Example: status 8 after 5,000 ms with streak 3
    // gives 4, capped at 12.
    val shouldIncreaseFailureStreak =
        status != 0 &&
            status != 22 &&
            durationMs < stableWindowMs
    if (shouldIncreaseFailureStreak) {
        val nextStreak = (currentFailureStreak + 1).coerceAtMost(12)
        return ReadyDisconnectRecoveryState(
            failureStreak = nextStreak,
            shouldResetOscillation = true,
            shouldClearOscillationLedger = false,
        )
    }
    // Staying ready for the whole window resets the streak to 0. A shorter clean disconnect keeps
    // the streak.
    val shouldResetOscillation = durationMs >= stableWindowMs
    return ReadyDisconnectRecoveryState(
        failureStreak = if (shouldResetOscillation) 0 else currentFailureStreak,
        shouldResetOscillation = false,
        shouldClearOscillationLedger = shouldResetOscillation,
    )
}
