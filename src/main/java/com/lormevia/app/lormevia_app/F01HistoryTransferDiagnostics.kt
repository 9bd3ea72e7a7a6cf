/*
 * Builds one-line trace messages that time a history transfer session's received fragments and
 * acknowledgement writes. reset starts the clock. onAckEnqueued stamps each command's ack.
 * onAckWriteDone pairs that stamp by command to give the queue delay, and marks the point the next
 * onFragment measures its gap from. Every method is synchronized, so the shared counters stay
 * consistent across threads.
 */
package com.lormevia.app.lormevia_app

internal class F01HistoryTransferDiagnostics(
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {
    private var sessionStartedAtMs: Long = 0L
    private var lastAckWriteDoneAtMs: Long = 0L
    private var packetCount: Int = 0
    private val ackQueuedAtMs = linkedMapOf<String, Long>()

    @Synchronized
    fun reset() {
        sessionStartedAtMs = nowMs()
        lastAckWriteDoneAtMs = 0L
        packetCount = 0
        ackQueuedAtMs.clear()
    }

    @Synchronized
    fun onFragment(metric: String, cmd: String): String {
        val now = nowMs()
        packetCount += 1
        // The gap is -1 until an ack write has finished since reset, so it is -1 for the first
        // fragment.
        val gap = if (lastAckWriteDoneAtMs > 0L) now - lastAckWriteDoneAtMs else -1L
        return "history_transport_rx metric=$metric cmd=$cmd packet=$packetCount afterPreviousAckMs=$gap elapsedMs=${elapsed(now)}"
    }

    @Synchronized
    fun onAckEnqueued(cmd: String): String {
        val now = nowMs()
        ackQueuedAtMs[cmd] = now
        return "history_transport_ack_enqueued cmd=$cmd packet=$packetCount elapsedMs=${elapsed(now)}"
    }

    @Synchronized
    fun onAckWriteDone(cmd: String): String {
        val now = nowMs()
        // Enqueuing the same cmd twice keeps only the later time. A write with no matching enqueue
        // reports ackQueueMs=-1.
        val queuedAt = ackQueuedAtMs.remove(cmd)
        lastAckWriteDoneAtMs = now
        val queueDelay = if (queuedAt != null) now - queuedAt else -1L
        return "history_transport_ack_write_done cmd=$cmd packet=$packetCount ackQueueMs=$queueDelay elapsedMs=${elapsed(now)}"
    }

    private fun elapsed(now: Long): Long {
        // If reset was never called, the start is still 0, so elapsed reports 0 instead of the raw
        // clock value.
        return if (sessionStartedAtMs > 0L) now - sessionStartedAtMs else 0L
    }
}
