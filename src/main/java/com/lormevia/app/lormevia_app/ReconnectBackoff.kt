/*
 * Looks up reconnect delays in a fixed table, so any attempt past its end, e.g. 9, gets 60
 * seconds.
 */
package com.lormevia.app.lormevia_app

object ReconnectBackoff {
    private val seconds = longArrayOf(1, 2, 5, 10, 30, 60)

    fun delaySeconds(attempt: Int): Long =
        seconds[attempt.coerceIn(0, seconds.lastIndex)]

    fun nextAttempt(attempt: Int): Int = (attempt + 1).coerceAtMost(seconds.lastIndex)
}
