/*
 * Stateless scan fallback decisions. Callers pass session state and the transport as the strings
 * "modern", "switching" or "legacy".
 */
package com.lormevia.app.lormevia_app

/**
 * F-01 scanner fallback rules: timeout calculation, stale-session rejection
 * and one-shot fallback guards.
 */
internal object F01ScanTransportFallbackPolicy {
    /**
     * Some examples: 500 becomes 1000, 3000 stays 3000, 4000 halves to 2000 and then rises to
     * 2500, and 30 000 halves and caps at 10 000.
     */
    fun fallbackDelayMs(timeoutMs: Long): Long {
        val effectiveTimeoutMs = timeoutMs.coerceAtLeast(1_000L)
        return if (effectiveTimeoutMs <= 3_000L) {
            effectiveTimeoutMs
        } else {
            (effectiveTimeoutMs / 2L).coerceIn(2_500L, 10_000L)
        }
    }

    fun shouldFallbackAfterPrimaryWindow(
        sessionCurrent: Boolean,
        activeTransport: String,
        acceptedCallbackCount: Int
    ): Boolean {
        // Fallback happens only when the current session ran on modern and accepted no callbacks.
        return sessionCurrent &&
            activeTransport == "modern" &&
            acceptedCallbackCount == 0
    }

    fun shouldStartLegacyAfterSettle(
        sessionCurrent: Boolean,
        activeTransport: String
    ): Boolean {
        return sessionCurrent && activeTransport == "switching"
    }

    enum class LegacyFallbackAction {
        SKIP_STALE_SESSION,
        ALREADY_LEGACY,
        SKIP_ALREADY_ATTEMPTED,
        SCHEDULE_LEGACY
    }

    /**
     * Decides whether a primary-transport timeout may escalate to the legacy
     * transport.
     */
    fun legacyFallbackAction(
        sessionCurrent: Boolean,
        activeTransport: String,
        fallbackAlreadyAttempted: Boolean
    ): LegacyFallbackAction {
        // Order matters. A stale session wins over everything, then an already-legacy transport,
        // then a previous attempt.
        return when {
            !sessionCurrent -> LegacyFallbackAction.SKIP_STALE_SESSION
            activeTransport == "legacy" -> LegacyFallbackAction.ALREADY_LEGACY
            fallbackAlreadyAttempted -> LegacyFallbackAction.SKIP_ALREADY_ATTEMPTED
            else -> LegacyFallbackAction.SCHEDULE_LEGACY
        }
    }

    fun isCurrentSession(
        scanning: Boolean,
        activeSessionId: Long,
        candidateSessionId: Long
    ): Boolean {
        // A matching id is not enough when scanning has stopped.
        return scanning && activeSessionId == candidateSessionId
    }

    fun shouldRestartModern(
        sessionCurrent: Boolean,
        modernRestartCount: Int
    ): Boolean {
        // Allows one modern restart, when the count is still 0.
        return sessionCurrent && modernRestartCount < 1
    }
}
