/*
 * Keeps per-receipt exponential retry delays in memory and shares them across threads by
 * synchronizing every method: defer schedules the next attempt, remaining reports the wait left,
 * and complete forgets the receipt.
 */
package com.lormevia.app.lormevia_app

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class F01HistoryDeliveryBackoff {
    private data class Retry(val failures: Int, val readyAt: Long)

    private val retries = mutableMapOf<String, Retry>()

    @Synchronized
    fun defer(receipt: String, now: Long) {
        val failures = (retries[receipt]?.failures ?: 0) + 1
        val cappedFailures = failures.coerceAtMost(5)
        /**
         * Failures 1 to 5 give 2000, 4000, 8000 and 16000 ms, then 32000, which is capped to
         * 30000; capping failures at 5 keeps the shift from growing.
         */
        val delayMs = (2_000L shl (cappedFailures - 1))
            .coerceAtMost(30_000L)
        retries[receipt] = Retry(cappedFailures, now + delayMs)
    }

    @Synchronized
    fun remaining(receipt: String, now: Long): Long {
        // An unknown or completed receipt counts as ready now, so the result is 0.
        val readyAt = retries[receipt]?.readyAt ?: now
        return (readyAt - now).coerceAtLeast(0L)
    }

    @Synchronized
    fun complete(receipt: String) {
        retries.remove(receipt)
    }
}
