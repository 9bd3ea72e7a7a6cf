/*
 * Decides, without changing any list, whether a write of a given priority may enter a bounded
 * queue, which slot to drop if the queue is full, and where to insert the new write. Insertion
 * goes after the last slot of equal or higher rank, which keeps the order ACK, then URGENT, then
 * NORMAL. insertionIndex is computed after the evicted slot is removed, so the caller must evict
 * before inserting.
 */
package com.lormevia.app.lormevia_app

internal object F01WriteQueueAdmissionPolicy {
    enum class Priority {
        ACK,
        URGENT,
        NORMAL,
    }

    data class Slot(
        val priority: Priority,
        val evictable: Boolean,
    )

    data class Plan(
        val accepted: Boolean,
        val insertionIndex: Int = -1,
        val evictionIndex: Int? = null,
        val reason: String,
    )

    fun plan(
        existing: List<Slot>,
        incoming: Priority,
        capacity: Int,
    ): Plan {
        if (capacity <= 0) return Plan(accepted = false, reason = "invalid_capacity")
        val full = existing.size >= capacity
        val evictionIndex = if (!full) {
            null
        } else {
            when (incoming) {
                // An ACK may evict the newest evictable non-ACK slot and an URGENT only a NORMAL
                // one; a full queue always rejects NORMAL writes.
                Priority.ACK -> existing.indices.lastOrNull { index ->
                    val slot = existing[index]
                    slot.priority != Priority.ACK && slot.evictable
                }
                Priority.URGENT -> existing.indices.lastOrNull { index ->
                    val slot = existing[index]
                    slot.priority == Priority.NORMAL && slot.evictable
                }
                Priority.NORMAL -> null
            }
        }
        if (full && evictionIndex == null) {
            return Plan(accepted = false, reason = "full_no_lower_priority_slot")
        }

        val retained = if (evictionIndex == null) {
            existing
        } else {
            existing.filterIndexed { index, _ -> index != evictionIndex }
        }
        val insertionIndex = when (incoming) {
            // Example: for [ACK, URGENT, NORMAL], ACK goes to 1 and URGENT to 2; with no ACK,
            // indexOfLast gives -1, so the index is 0.
            Priority.ACK -> retained.indexOfLast { it.priority == Priority.ACK } + 1
            Priority.URGENT -> retained.indexOfLast { slot ->
                slot.priority == Priority.ACK || slot.priority == Priority.URGENT
            } + 1
            Priority.NORMAL -> retained.size
        }
        return Plan(
            accepted = true,
            insertionIndex = insertionIndex,
            evictionIndex = evictionIndex,
            reason = if (evictionIndex == null) "admitted" else "admitted_after_evict",
        )
    }
}
