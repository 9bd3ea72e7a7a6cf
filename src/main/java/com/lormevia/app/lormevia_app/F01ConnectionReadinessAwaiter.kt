/*
 * Blocks a thread until a caller-supplied readiness check passes or a timeout runs out.
 * signalStateChanged wakes the waiter so it can check again. Both methods lock the same monitor,
 * so a signal sent after a state change cannot slip between a failed check and the wait.
 */
package com.lormevia.app.lormevia_app

import java.util.concurrent.TimeUnit

internal class F01ConnectionReadinessAwaiter {
    private val monitor = Object()

    fun signalStateChanged() {
        synchronized(monitor) { monitor.notifyAll() }
    }

    fun awaitReady(timeoutMs: Long, isReady: () -> Boolean): Boolean {
        if (isReady()) return true
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.coerceAtLeast(0L))
        synchronized(monitor) {
            // Looping rechecks after every wake-up, since a signal may concern an unrelated change
            // or be spurious.
            while (!isReady()) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0L) return isReady()
                try {
                    TimeUnit.NANOSECONDS.timedWait(monitor, remainingNanos)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag, then reports the state as it currently stands.
                    Thread.currentThread().interrupt()
                    return isReady()
                }
            }
        }
        return true
    }
}
