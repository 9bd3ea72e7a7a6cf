/*
 * Pure retry rules for a busy realtime operation: a bounded attempt count and a linearly growing
 * delay.
 */
package com.lormevia.app.lormevia_app

object RealtimeBusyRetryRules {
    const val DEFAULT_MAX_RETRIES = 3
    const val DEFAULT_FIRST_DELAY_MS = 700L
    const val DEFAULT_BACKOFF_STEP_MS = 500L
    const val FINALIZE_GRACE_MS = 3000L

    fun shouldRetry(
        attempt: Int,
        maxRetries: Int = DEFAULT_MAX_RETRIES,
    ): Boolean {
        // With the default of 3, attempts 0, 1 and 2 retry, and a negative attempt never does.
        return attempt >= 0 && attempt < maxRetries
    }

    fun retryDelayMs(
        attempt: Int,
        firstDelayMs: Long = DEFAULT_FIRST_DELAY_MS,
        backoffStepMs: Long = DEFAULT_BACKOFF_STEP_MS,
    ): Long {
        val safeAttempt = attempt.coerceAtLeast(0)
        // Delay grows by one step per attempt, e.g. attempt 2 gives 700 + 500 × 2 = 1700 ms, and a
        // negative attempt gets the first delay.
        return firstDelayMs + (backoffStepMs * safeAttempt)
    }
}
