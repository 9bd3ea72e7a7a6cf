/*
 * Decision table for a new connection request. An in-flight attempt is checked before an
 * established connection. Ids are trimmed and compared ignoring case. userInitiated chooses
 * between preempting and rejecting when the occupant is a different device.
 */
package com.lormevia.app.lormevia_app

internal object F01ConnectionOccupancyPolicy {
    data class Input(
        val targetId: String,
        val userInitiated: Boolean,
        val connectingId: String?,
        val connectReady: Boolean,
        val connectedId: String?
    )

    enum class Decision(val rejectionReason: String? = null) {
        PROCEED,
        REUSE_IN_FLIGHT,
        PREEMPT_IN_FLIGHT,
        REJECT_IN_FLIGHT("another_connect_in_progress"),
        PREEMPT_CONNECTED,
        REJECT_CONNECTED("another_device_connected"),
        REUSE_READY
    }

    fun evaluate(input: Input): Decision {
        // A null or blank connectingId counts as no attempt in flight.
        val connectingId = input.connectingId?.trim().orEmpty()
        if (connectingId.isNotEmpty()) {
            return when {
                // For example, connectingId " AA:BB " with targetId "aa:bb" gives REUSE_IN_FLIGHT.
                connectingId.equals(input.targetId, ignoreCase = true) ->
                    Decision.REUSE_IN_FLIGHT
                input.userInitiated -> Decision.PREEMPT_IN_FLIGHT
                else -> Decision.REJECT_IN_FLIGHT
            }
        }

        val connectedId = input.connectedId?.trim().orEmpty()
        // A connectedId without connectReady is treated as free, so the result falls through to
        // PROCEED.
        if (input.connectReady && connectedId.isNotEmpty()) {
            return when {
                connectedId.equals(input.targetId, ignoreCase = true) ->
                    Decision.REUSE_READY
                input.userInitiated -> Decision.PREEMPT_CONNECTED
                else -> Decision.REJECT_CONNECTED
            }
        }

        return Decision.PROCEED
    }
}
