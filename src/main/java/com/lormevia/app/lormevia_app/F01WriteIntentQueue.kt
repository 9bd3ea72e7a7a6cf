/*
 * Buffers outbound writes in a deque ordered by F01WriteQueueAdmissionPolicy. Admit may first drop
 * queued writes for the same command, then derives a priority from the tag and lets the policy
 * reject the intent, or accept it with an optional eviction and an insertion position. A sender
 * takes intents with poll and can push a failed one back with retryFirst.
 */
package com.lormevia.app.lormevia_app

import java.util.ArrayDeque

/**
 * Thread-safe admission and ordering for outbound F01 wrapper writes.
 */
internal class F01WriteIntentQueue(private val capacity: Int) {
    data class Intent(
        val tag: String,
        val bytes: ByteArray,
        val priority: F01WriteQueueAdmissionPolicy.Priority,
        val evictable: Boolean
    )

    data class Admission(
        val accepted: Boolean,
        val size: Int,
        val reason: String,
        val priority: F01WriteQueueAdmissionPolicy.Priority,
        val evictedTag: String? = null
    )

    private val pending = ArrayDeque<Intent>()

    @Synchronized
    fun admit(
        tag: String,
        bytes: ByteArray,
        urgent: Boolean,
        coalesceCommand: String?
    ): Admission {
        /**
         * Queued intents whose tag starts with "cmd=<command> " are removed before planning, even
         * if the new intent is then rejected.
         */
        if (!coalesceCommand.isNullOrBlank()) {
            val prefix = "cmd=$coalesceCommand "
            pending.removeAll { it.tag.startsWith(prefix) }
        }
        val metadata = F01WriteTagParser.parse(tag)
        /**
         * A tag that parses with an acknowledgement command gets ACK priority even when urgent is
         * false.
         */
        val priority = when {
            metadata.acknowledgementCommand != null -> F01WriteQueueAdmissionPolicy.Priority.ACK
            urgent -> F01WriteQueueAdmissionPolicy.Priority.URGENT
            else -> F01WriteQueueAdmissionPolicy.Priority.NORMAL
        }

        /**
         * The policy sees only priority and evictability per slot, in queue order, so its indices
         * are positions in pending.
         */
        val plan = F01WriteQueueAdmissionPolicy.plan(
            existing = pending.map { F01WriteQueueAdmissionPolicy.Slot(it.priority, it.evictable) },
            incoming = priority,
            capacity = capacity
        )
        if (!plan.accepted) {
            return Admission(false, pending.size, plan.reason, priority)
        }

        var evictedTag: String? = null
        /**
         * The eviction is applied before the insertion, so the insertion index counts positions
         * after the removal.
         */
        val replacement = pending.toMutableList()
        plan.evictionIndex?.let { evictedTag = replacement.removeAt(it).tag }
        replacement.add(
            plan.insertionIndex,
            Intent(
                tag,
                bytes.copyOf(),
                priority,
                metadata.lowPriorityCurrentSteps
            )
        )
        pending.clear()
        pending.addAll(replacement)
        return Admission(true, pending.size, plan.reason, priority, evictedTag)
    }

    @Synchronized
    fun poll(): Intent? = if (pending.isEmpty()) null else pending.removeFirst()

    /** Puts an intent back at the front of the queue. */
    @Synchronized
    fun retryFirst(intent: Intent) {
        // No capacity check happens here, so a retried intent can push the size past capacity.
        pending.addFirst(intent)
    }

    @Synchronized
    fun retain(predicate: (String) -> Boolean): Int {
        // Tags that fail the predicate are dropped, and the number dropped is returned.
        val before = pending.size
        pending.removeAll { !predicate(it.tag) }
        return before - pending.size
    }

    @Synchronized
    fun removeMatching(predicate: (String) -> Boolean): List<String> {
        val tags = pending.filter { predicate(it.tag) }.map { it.tag }
        pending.removeAll { predicate(it.tag) }
        return tags
    }

    @Synchronized
    fun clear() {
        pending.clear()
    }

    @Synchronized
    fun size(): Int = pending.size

    @Synchronized
    fun isNotEmpty(): Boolean = pending.isNotEmpty()

    @Synchronized
    fun snapshotTags(): List<String> = pending.map { it.tag }
}
