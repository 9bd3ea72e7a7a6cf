/*
 * Decides whether a failed connection attempt is retried, whether the next attempt uses
 * auto-connect, how long to wait before it, and how urgent a reconnect reason is.
 */
package com.lormevia.app.lormevia_app

object F01ReconnectPolicy {
    const val MAX_DIRECT_RETRIES = 1
    const val MAX_TOTAL_RETRIES = 2
    const val AUTOCONNECT_RETRY_DELAY_MS = 5_000L
    const val DIRECT_RETRY_DELAY_MS = 2_500L

    private val retryableStatuses = setOf(8, 19, 62, 133)

    fun shouldRetry(stage: String, status: Int?, tier: Int, foreground: Boolean): Boolean {
        if (!foreground) return false
        // Tier counts the retries already made, so only tiers 0 and 1 may retry.
        if (tier >= MAX_TOTAL_RETRIES) return false
        if (stage !in setOf("connecting", "discovering", "subscribing")) return false
        return status == null || status in retryableStatuses
    }

    /**
     * Tier 1 connects directly, and tier 2 and above use auto-connect.
     */
    fun useAutoConnect(nextTier: Int): Boolean = nextTier > MAX_DIRECT_RETRIES

    fun reasonPriority(reason: String): Int = when (reason) {
        "gatt_disconnected_ready" -> 100
        "foreground_resume" -> 80
        "manual_kick" -> 70
        "guardian_refresh" -> 60
        "guardian_periodic" -> 50
        "worker_recovery" -> 40
        else -> 10
    }

    fun retryDelayMs(nextTier: Int, oscillating: Boolean, minimumDelayMs: Long = 0L): Long {
        val baseDelay = if (oscillating || useAutoConnect(nextTier)) {
            AUTOCONNECT_RETRY_DELAY_MS
        } else {
            DIRECT_RETRY_DELAY_MS
        }
        // For example, nextTier 1 without oscillation and a minimum of 4000 gives 4000, while a
        // negative minimum counts as 0 and gives 2500.
        return maxOf(baseDelay, minimumDelayMs.coerceAtLeast(0L))
    }
}
