/*
 * Tickets are keyed by the trimmed, upper-cased command, so " 1303" and "1303" share one slot. A
 * repeat reserve in the same connection session reuses the ticket, while a different session
 * replaces it. takeWriteSuccess and discardWriteFailure act only on a session match, and cancel
 * removes only the exact ticket it was given, so a stale caller cannot drop a newer reservation.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

/**
 * Holds one pending ticket per command between reserving an ACK write and its write-success callback.
 */
class F01HistoryCompletionAckCoordinator {
    data class Ticket(
        val command: String,
        val metric: String,
        val connectionSession: Long,
        val onWriteConfirmed: () -> Unit
    )

    data class Reservation(val ticket: Ticket, val shouldEnqueue: Boolean)

    /**
     * Insertion-ordered, with at most one ticket per normalized command.
     */
    private val pendingByCommand = linkedMapOf<String, Ticket>()

    @Synchronized
    fun reserve(
        command: String,
        metric: String,
        connectionSession: Long,
        onWriteConfirmed: () -> Unit
    ): Reservation {
        val normalizedCommand = command.trim().uppercase(Locale.ROOT)
        val current = pendingByCommand[normalizedCommand]
        /**
         * Same session: the caller gets the existing ticket and shouldEnqueue false, so a second
         * ACK write is not queued.
         */
        if (current != null && current.connectionSession == connectionSession) {
            return Reservation(ticket = current, shouldEnqueue = false)
        }
        val ticket = Ticket(normalizedCommand, metric, connectionSession, onWriteConfirmed)
        pendingByCommand[normalizedCommand] = ticket
        return Reservation(ticket = ticket, shouldEnqueue = true)
    }

    @Synchronized
    fun cancel(ticket: Ticket): Boolean = pendingByCommand.remove(ticket.command, ticket)

    @Synchronized
    fun takeWriteSuccess(command: String, connectionSession: Long): Ticket? {
        val normalizedCommand = command.trim().uppercase(Locale.ROOT)
        val pending = pendingByCommand[normalizedCommand] ?: return null
        if (pending.connectionSession != connectionSession) return null
        // Removing before returning means a repeated success for the same command and session gets
        // null, so each ticket is returned at most once.
        pendingByCommand.remove(normalizedCommand)
        return pending
    }

    @Synchronized
    fun discardWriteFailure(command: String, connectionSession: Long): Boolean {
        val normalizedCommand = command.trim().uppercase(Locale.ROOT)
        val pending = pendingByCommand[normalizedCommand] ?: return false
        if (pending.connectionSession != connectionSession) return false
        // The two-argument remove deletes the entry only while it still maps to this exact ticket.
        return pendingByCommand.remove(normalizedCommand, pending)
    }

    @Synchronized
    fun clear() {
        // Drops every pending ticket without invoking any onWriteConfirmed callback.
        pendingByCommand.clear()
    }

    @Synchronized
    fun pendingCount(): Int = pendingByCommand.size
}
