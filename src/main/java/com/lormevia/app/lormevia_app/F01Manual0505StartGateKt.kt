/*
 * Manual 0505 must wait whenever any of these holds: an accepted enqueue, an active ticket,
 * pending tickets, or automatic history sync.
 */
@file:JvmName("F01Manual0505StartGateKt")

package com.lormevia.app.lormevia_app

internal fun shouldWaitForManual0505Prerequisite(
    enqueueAccepted: Boolean,
    activeTicket: Boolean,
    pendingTickets: Int,
    automaticHistorySync: Boolean,
): Boolean = enqueueAccepted || activeTicket || pendingTickets > 0 || automaticHistorySync
