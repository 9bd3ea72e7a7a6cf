/*
 * One issued request attempt: its session, request id, origin, event id and attempt number.
 */
package com.lormevia.app.lormevia_app

internal data class F01Command0502Ticket(
    val sessionId: Long,
    val requestId: Long,
    val origin: F01Command0502Origin,
    val eventId: Long,
    val attempt: Int,
)
