/*
 * Measures how long each phase of one connection attempt took, using checkpoint timestamps from a
 * diagnostics snapshot, and grades each phase against warning and deadline thresholds. analyze
 * pairs named start and end checkpoints and passes each pair to segment. It drops phases that are
 * missing either endpoint and reports the longest phase that remains. The dispatch phase's warning
 * threshold grows with the settle time reported in the snapshot metadata. The object keeps no
 * state between calls.
 */
package com.lormevia.app.lormevia_app

internal object F01ConnectionPerformancePolicy {
    private const val GATT_CONNECT_WARNING_MS = 4_000L
    private const val GATT_CONNECT_DEADLINE_MS = 10_000L
    private const val DISCOVERY_WARNING_MS = 2_000L
    private const val DISCOVERY_DEADLINE_MS = 6_000L
    private const val SUBSCRIPTION_WARNING_MS = 3_000L
    private const val SUBSCRIPTION_DEADLINE_MS = 12_000L
    private const val DESCRIPTOR_CHAIN_WARNING_MS = 2_000L
    private const val FIRST_PACKET_WARNING_MS = 5_000L
    private const val DISPATCH_OVERHEAD_ALLOWANCE_MS = 500L

    enum class Status { NORMAL, SLOW, EXCEEDED }

    data class Segment(
        val name: String,
        val elapsedMs: Long,
        val warningMs: Long,
        val deadlineMs: Long?,
        val status: Status,
    )

    data class Analysis(val segments: List<Segment>, val slowestSegment: Segment?)

    fun analyze(snapshot: F01ConnectionDiagnosticsBoundary.Snapshot): Analysis {
        val checkpoints = snapshot.checkpointTimesMs
        /**
         * A missing, non-numeric or negative totalSettleMs counts as 0, so the dispatch warning
         * falls back to 500 ms.
         */
        val settleReported = snapshot.metadata["totalSettleMs"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        /**
         * Example: a reported settle of 1200 gives a dispatch warning of 1700 ms. Because that
         * phase is given no deadline, it can reach SLOW but never EXCEEDED.
         */
        val dispatchDeadline = settleReported + DISPATCH_OVERHEAD_ALLOWANCE_MS
        val segments = listOf(
            segment("connect_dispatch", checkpoints["connect_prepared"], checkpoints["connect_gatt_requested"], dispatchDeadline, null),
            segment("gatt_connect", checkpoints["connect_gatt_requested"], checkpoints["gatt_connected"], GATT_CONNECT_WARNING_MS, GATT_CONNECT_DEADLINE_MS),
            segment("service_discovery", checkpoints["discover_requested"], checkpoints["services_discovered"], DISCOVERY_WARNING_MS, DISCOVERY_DEADLINE_MS),
            segment("notify_dc01", checkpoints["notify_subscribe_started"], checkpoints["notify_dc01_descriptor_write"], SUBSCRIPTION_WARNING_MS, SUBSCRIPTION_DEADLINE_MS),
            segment("notify_descriptor_chain", checkpoints["notify_dc01_descriptor_write"], checkpoints["notify_dc02_descriptor_write"], DESCRIPTOR_CHAIN_WARNING_MS, SUBSCRIPTION_DEADLINE_MS),
            segment("notify_ready", checkpoints["notify_dc02_descriptor_write"], checkpoints["connect_ready"], SUBSCRIPTION_WARNING_MS, SUBSCRIPTION_DEADLINE_MS),
            segment("first_business_packet", checkpoints["connect_ready"], snapshot.firstBusinessPacketAtMs.takeIf { it > 0L }, FIRST_PACKET_WARNING_MS, null),
        ).filterNotNull()
        /**
         * maxByOrNull yields null when no phase had both checkpoints; on equal durations the
         * earlier phase in the list wins.
         */
        return Analysis(segments, segments.maxByOrNull { it.elapsedMs })
    }

    private fun segment(
        name: String,
        startAtMs: Long?,
        endAtMs: Long?,
        warningMs: Long,
        deadlineMs: Long?,
    ): Segment? {
        if (startAtMs == null || endAtMs == null) return null
        // Clamping stops an end stamped before its start from giving a negative duration.
        val elapsed = (endAtMs - startAtMs).coerceAtLeast(0L)
        val status = when {
            // The deadline is checked first, so 7000 ms against warning 2000 and deadline 6000 is
            // EXCEEDED, not SLOW.
            deadlineMs != null && elapsed >= deadlineMs -> Status.EXCEEDED
            elapsed >= warningMs -> Status.SLOW
            else -> Status.NORMAL
        }
        return Segment(name, elapsed, warningMs, deadlineMs, status)
    }
}
