/*
 * Journals the events produced while one history command is handled, so they can be persisted and
 * later listed by the store as pending deliveries. begin opens a Frame for the calling thread when
 * the policy accepts the command, capture appends each non-sync event to it, commitForAck persists
 * the frame through the store and returns a delivery built from it, and end clears it. Frames live
 * in a ThreadLocal, so these calls must happen on the same thread and in that order. The remaining
 * methods pass queries and delivery bookkeeping straight to the store.
 */
package com.lormevia.app.lormevia_app

import android.content.Context

class F01HistoryInboxCoordinator(
    context: Context,
) {
    /**
     * events grows as capture runs; committed is set once commitForAck persists, after which
     * capture adds nothing more.
     */
    data class Frame(
        val receiptId: String,
        val deviceId: String,
        val sessionId: Long,
        val command: String,
        val metric: String,
        val rawPayload: String,
        val events: MutableList<Map<String, Any>> = mutableListOf(),
        var committed: Boolean = false,
    )

    data class CommitResult(
        val persisted: Boolean,
        val delivery: F01HistoryInboxDelivery? = null,
        val receiptId: String? = null,
        val metric: String? = null,
        val attempts: Int = 0,
        val failureReason: String? = null,
    )

    private val store = F01HistoryInboxStore(context)

    // Frame currently open on the calling thread.
    private val activeFrame = ThreadLocal<Frame?>()

    fun begin(
        deviceId: String,
        sessionId: Long,
        command: String,
        rawPayload: String,
    ): Frame? {
        /**
         * Returning here leaves the thread's current frame untouched, so a frame left open by an
         * earlier begin stays active.
         */
        if (!F01HistoryInboxPolicy.shouldJournal(command, rawPayload)) return null
        /**
         * The command is stored uppercased so commitForAck can match it regardless of case, while
         * the receipt id is computed from the command as given.
         */
        val frame =
            Frame(
                receiptId = F01HistoryInboxStore.receiptId(deviceId, command, rawPayload),
                deviceId = deviceId,
                sessionId = sessionId,
                command = command.uppercase(),
                metric = F01HistoryInboxPolicy.metricFor(command),
                rawPayload = rawPayload,
            )
        /**
         * Replaces any frame already open on this thread.
         */
        activeFrame.set(frame)
        return frame
    }

    fun capture(event: Map<String, Any?>): Boolean {
        val frame = activeFrame.get() ?: return false
        if (frame.committed) return false
        // An event with no type becomes an empty string and is still journaled, while every sync
        // progress or completion event is skipped.
        val type = event["type"]?.toString().orEmpty()
        if (type == "history_sync" || type == "history_sync_done" || type == "history_sync_progress") return false
        if (!F01HistoryInboxPolicy.shouldJournal(frame.command, frame.rawPayload)) return false
        @Suppress("UNCHECKED_CAST")
        frame.events.add(LinkedHashMap(event as Map<String, Any>))
        return true
    }

    fun commitForAck(command: String): CommitResult? {
        // No open frame gives null, but a frame for another command gives a non-persisted result
        // with no delivery, so callers can tell the two apart.
        val frame = activeFrame.get() ?: return null
        if (frame.command != command.uppercase()) return CommitResult(persisted = false)
        val result =
            store.persist(
                frame.receiptId,
                frame.deviceId,
                frame.sessionId,
                frame.command,
                frame.metric,
                frame.rawPayload,
                frame.events,
            )
        // On failure the frame stays uncommitted and open, so capture keeps adding events, and the
        // delivery's toList snapshot won't see them.
        if (!result.persisted) {
            return CommitResult(
                persisted = false,
                delivery =
                    F01HistoryInboxDelivery(
                        frame.receiptId,
                        frame.command,
                        frame.metric,
                        frame.rawPayload,
                        frame.events.toList(),
                        replayed = false,
                    ),
                receiptId = frame.receiptId,
                metric = frame.metric,
                attempts = result.attempts,
                failureReason = result.failureReason,
            )
        }
        // Counts this immediate delivery as an attempt before marking the frame committed.
        store.noteDeliveryAttempt(frame.receiptId)
        frame.committed = true
        return CommitResult(
            persisted = true,
            delivery =
                F01HistoryInboxDelivery(
                    frame.receiptId,
                    frame.command,
                    frame.metric,
                    frame.rawPayload,
                    frame.events.toList(),
                    replayed = false,
                ),
            receiptId = frame.receiptId,
            metric = frame.metric,
            attempts = result.attempts,
        )
    }

    fun end(frame: Frame?) {
        // Clears only when the given frame is still this thread's active one, so ending a stale
        // frame leaves a newer one open; null is ignored.
        if (frame != null && activeFrame.get() === frame) activeFrame.remove()
    }

    fun pending(): List<F01HistoryInboxDelivery> = store.pending()

    fun pendingCountForDevice(deviceId: String): Int? = store.pendingCountForDevice(deviceId)

    fun pendingMetricHeads(): List<F01HistoryInboxDelivery> =
        store.pending(metricHeadsOnly = true)

    /**
     * Asks the store for at most one pending delivery not yet delivered, or null if there is none.
     */
    fun nextEligibleForDelivery(): F01HistoryInboxDelivery? =
        store.pending(limit = 1, onlyUndelivered = true).firstOrNull()

    fun noteDeliveryAttempt(receiptId: String) {
        store.noteDeliveryAttempt(receiptId)
    }

    fun complete(receiptId: String): Boolean = store.complete(receiptId)

    fun journalRawUplink(
        deviceId: String,
        sessionId: Long,
        source: String,
        phase: String,
        rawFrame: String,
    ): Boolean = store.appendRawUplink(deviceId, sessionId, source, phase, rawFrame)

    fun todayRawUplinks(): List<String> = store.todayRawUplinks()
}
