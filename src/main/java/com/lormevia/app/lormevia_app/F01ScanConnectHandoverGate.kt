/*
 * Records when a real scan last stopped and tells a new connect how long to settle first.
 * recordScanStopped stamps the clock only for scans that were active. plan returns whatever is
 * left of the settle window, raised to the caller's own base settle if that is longer.
 */
package com.lormevia.app.lormevia_app

import java.util.concurrent.atomic.AtomicLong

/**
 * F-01 scan/connect transition gate. It only coordinates the timing contract
 * between a real scan terminating and a new CONNECT operation.
 */
internal class F01ScanConnectHandoverGate(
    private val settleWindowMs: Long = DEFAULT_SETTLE_WINDOW_MS,
    private val clockMs: () -> Long = System::currentTimeMillis
) {
    private val lastRealScanStoppedAtMs = AtomicLong(0L)

    fun recordScanStopped(wasActive: Boolean): Boolean {
        if (!wasActive) return false
        lastRealScanStoppedAtMs.set(clockMs())
        return true
    }

    fun plan(baseSettleMs: Long): Plan {
        val now = clockMs()
        val stoppedAt = lastRealScanStoppedAtMs.get()
        // A stamp of 0 means no active scan has stopped yet, so no scan settle is needed.
        val scanSettleMs = if (stoppedAt <= 0L) {
            0L
        } else {
            // If the clock goes backwards, elapsed becomes 0 and the full window applies. For
            // example, with a 200 ms window, a stop at 1000 and now=1080, this gives 120.
            val elapsedMs = (now - stoppedAt).coerceAtLeast(0L)
            (settleWindowMs - elapsedMs).coerceAtLeast(0L)
        }
        // For example, base 50 and scan 120 give a total of 120, and a negative base counts as 0.
        val totalSettleMs = maxOf(
            baseSettleMs.coerceAtLeast(0L),
            scanSettleMs
        )
        return Plan(
            scanSettleMs = scanSettleMs,
            totalSettleMs = totalSettleMs,
            lastScanStoppedAtMs = stoppedAt
        )
    }

    data class Plan(
        val scanSettleMs: Long,
        val totalSettleMs: Long,
        val lastScanStoppedAtMs: Long
    )

    private companion object {
        const val DEFAULT_SETTLE_WINDOW_MS = 200L
    }
}
