package com.lormevia.app.lormevia_app

/**
 * Wraps commands in queue entries, marking only the first one to be prepended
 * when [prioritizeFirst] is set.
 */
internal object F01QueuedCommandSequence {
    data class Command(
        val code: String,
        val payload: String? = null,
    )

    data class Entry(
        val command: Command,
        val prepend: Boolean,
    )

    fun ordered(
        commands: List<Command>,
        prioritizeFirst: Boolean,
    ): List<Entry> {
        /**
         * Only index 0 can be prepended. An empty list yields no entries, and the rest keep their
         * given order.
         */
        return commands.mapIndexed { index, command ->
            Entry(command = command, prepend = prioritizeFirst && index == 0)
        }
    }
}
