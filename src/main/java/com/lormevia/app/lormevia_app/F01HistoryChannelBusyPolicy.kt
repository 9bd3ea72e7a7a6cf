/*
 * Decides from a Snapshot of sync and write state whether the history channel is busy, returning a
 * reason string or null when idle. busyReason checks conditions in a fixed priority order and
 * returns the first one that matches. isHistoryTag classifies write tags by their lowercase cmd=
 * or ack= prefix.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

object F01HistoryChannelBusyPolicy {
    data class Snapshot(
        val syncing: Boolean,
        val historyUiFinished: Boolean,
        val lastHistoryPacketAtMs: Long,
        val historyStreamActive: Boolean,
        val writeInFlight: Boolean,
        val lastWriteTag: String,
        val queuedWriteTags: List<String>
    )

    fun isHistoryTag(tag: String): Boolean {
        val normalized = tag.lowercase(Locale.US)
        /**
         * The current-hour 0502 steps request is excluded before the generic "cmd=0502 " prefix
         * below can match it.
         */
        if (normalized.startsWith("cmd=0502 low=steps_current_hour")) return false
        /**
         * Batch protocol commands match as "cmd=<command> " with a trailing space, or as
         * "ack=<command>".
         */
        if (F01BatchHistoryProtocol.commands.any { normalized.startsWith("cmd=$it ") || normalized.startsWith("ack=$it") }) return true
        return listOf(
            "cmd=0502 ", "cmd=0505 ", "cmd=1300 ", "cmd=1301 ", "cmd=1303 ",
            "cmd=1400 ", "cmd=1401 ", "cmd=1402 ", "cmd=1605 ", "cmd=1606 ",
            "cmd=1800 ", "cmd=1801 ", "cmd=1905 ", "cmd=1906 ",
            "ack=1300", "ack=1301", "ack=1303", "ack=1400", "ack=1401",
            "ack=1605", "ack=1606", "ack=1800", "ack=1801", "ack=1905", "ack=1906"
        ).any { normalized.startsWith(it) }
    }

    fun busyReason(
        snapshot: Snapshot,
        nowMs: Long,
        historyQuietMs: Long,
        includeAnyWrite: Boolean
    ): String? {
        if (snapshot.syncing || !snapshot.historyUiFinished) return "history_sync_active"
        // A lastHistoryPacketAtMs of 0 means no packet has been seen, and a negative gap is not
        // treated as recent. For example, historyQuietMs 3000 and a gap of 1200 give
        // history_recent_packet:1200ms.
        val history240QuietMs = nowMs - snapshot.lastHistoryPacketAtMs
        if (snapshot.lastHistoryPacketAtMs > 0L &&
            history240QuietMs in 0 until historyQuietMs
        ) return "history_recent_packet:${history240QuietMs}ms"
        if (snapshot.historyStreamActive) return "history_stream_active"
        // An in-flight history write is reported even when includeAnyWrite is false, while other
        // in-flight writes count only when includeAnyWrite is true.
        if (snapshot.writeInFlight && isHistoryTag(snapshot.lastWriteTag)) {
            return "history_write_in_flight:${snapshot.lastWriteTag}"
        }
        if (snapshot.writeInFlight && includeAnyWrite) return "write_in_flight:${snapshot.lastWriteTag}"
        // A queued history write is reported before any other queued write, and the first queued
        // tag of any kind is reported only when includeAnyWrite is true.
        snapshot.queuedWriteTags.firstOrNull(::isHistoryTag)?.let {
            return "history_write_queued:$it"
        }
        if (includeAnyWrite) snapshot.queuedWriteTags.firstOrNull()?.let { return "write_queued:$it" }
        return null
    }
}
