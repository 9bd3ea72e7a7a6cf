/*
 * Pure decision helpers for BLE connection recovery. Each function turns flags, counts and
 * timestamps into a verdict and changes no state. Callers supply elapsed times and in-flight
 * flags, so ordering and bookkeeping stay with the caller.
 */
package com.lormevia.app.lormevia_app

internal fun resolveActiveBleVendor(
    nativeVendor: String,
    flutterVendor: String
): String {
    // The native vendor wins whenever it has non-blank text. Both inputs are trimmed and
    // lowercased, so native "  " with flutter " Foo" yields "foo".
    val native = nativeVendor.trim().lowercase()
    if (native.isNotEmpty()) {
        return native
    }
    return flutterVendor.trim().lowercase()
}

internal fun shouldResetRwSdkRuntime(
    foregroundRecovery: Boolean,
    userInitiated: Boolean,
    connectionStatus: String,
    resetInFlight: Boolean,
    elapsedSinceLastResetMs: Long,
    reuseWindowMs: Long = 2_000L
): Boolean {
    if (resetInFlight) {
        return false
    }
    // This blocks a reset inside the reuse window. With the default of 2000, an elapsed time of
    // 1999 returns false, while 2000 goes on to the next checks. A negative elapsed time falls
    // outside the range and does not block. A negative window is clamped to 0, which gives an
    // empty range.
    if (elapsedSinceLastResetMs in 0 until reuseWindowMs.coerceAtLeast(0)) {
        return false
    }
    // Foreground recovery skips the status check, but only after the in-flight and reuse-window
    // checks have passed.
    if (foregroundRecovery) {
        return true
    }
    val normalizedStatus = connectionStatus.trim()
    // Otherwise a reset happens only for a user-initiated request whose trimmed status is "failed"
    // in any letter case.
    return userInitiated && normalizedStatus.equals("failed", ignoreCase = true)
}

internal fun resolveRwConnectionRecovery(
    completedRecoveryAttempts: Int,
    maxRecoveryAttempts: Int = 3
): RwConnectionRecoveryDecision {
    val completed = completedRecoveryAttempts.coerceAtLeast(0)
    // Negative counts and limits are clamped to zero, so a limit of 0 stops recovery immediately.
    // The stop decision carries the clamped count and a zero delay.
    if (completed >= maxRecoveryAttempts.coerceAtLeast(0)) {
        return RwConnectionRecoveryDecision(
            false,
            completed,
            0L,
            false
        )
    }
    // With completed 0, attempt 1 waits 350 ms. With completed 1, attempt 2 waits 900 ms. With
    // completed 2, attempt 3 waits 1500 ms. With completed 3 and the default limit, the function
    // returns the stop decision above.
    val attempt = completed + 1
    val delayMs = when (attempt) {
        1 -> 350L
        2 -> 900L
        else -> 1_500L
    }
    // The last argument is true only for the second attempt.
    return RwConnectionRecoveryDecision(
        true,
        attempt,
        delayMs,
        attempt == 2
    )
}

internal fun isRwConnectionTransactionActive(
    connectInFlight: Boolean,
    scanInFlight: Boolean,
    pendingScanTarget: Boolean,
    recoveryScheduled: Boolean
): Boolean {
    return connectInFlight || scanInFlight || pendingScanTarget || recoveryScheduled
}

/**
 * The comparison is strict, so when holdUntilMs equals nowMs the circuit counts as closed.
 */
internal fun isRwReconnectCircuitOpen(nowMs: Long, holdUntilMs: Long): Boolean {
    return holdUntilMs > nowMs
}

internal fun shouldKickRwRestoreAfterPolicyUpdate(
    enabled: Boolean,
    manualDisconnectHold: Boolean
): Boolean {
    return enabled && !manualDisconnectHold
}

internal fun shouldStartRwGuardianRestore(
    operationalReady: Boolean,
    stableTransport: Boolean,
    connectionTransactionActive: Boolean,
    guardianOrLeaseActive: Boolean
): Boolean {
    // A guardian restore needs an active guardian or lease and no transaction in flight. It is
    // blocked if either operational readiness or stable transport is already present.
    return !operationalReady &&
        !stableTransport &&
        !connectionTransactionActive &&
        guardianOrLeaseActive
}
