/*
 * Maps a textual connection state plus an optional stage onto F01ConnectionStateMachine.State.
 * Both inputs are trimmed and lowercased before matching. Unrecognised states return null.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

object F01ConnectionEventStateMapper {
    fun map(state: String, stage: String?): F01ConnectionStateMachine.State? {
        // Locale.US keeps lowercasing independent of the device locale.
        val normalizedState = state.trim().lowercase(Locale.US)
        val normalizedStage = stage.orEmpty().trim().lowercase(Locale.US)
        return when (normalizedState) {
            "scanning" -> F01ConnectionStateMachine.State.SCANNING
            "connecting" ->
                when {
                    // Branches are checked in order, so a stage containing both "discover" and
                    // "retry" maps to DISCOVERING rather than BACKOFF.
                    normalizedStage.contains("discover") || normalizedStage.endsWith("gatt_connected") ->
                        F01ConnectionStateMachine.State.DISCOVERING
                    normalizedStage == "services_ready" || normalizedStage.contains("subscrib") ->
                        F01ConnectionStateMachine.State.SUBSCRIBING
                    normalizedStage.contains("retry") ||
                        normalizedStage.contains("recovery") ||
                        normalizedStage.contains("reconnect") ||
                        normalizedStage.contains("bond_repair") ||
                        normalizedStage.contains("backoff") -> F01ConnectionStateMachine.State.BACKOFF
                    else -> F01ConnectionStateMachine.State.CONNECTING
                }
            "connected" ->
                if (normalizedStage == "services_ready" || normalizedStage == "subscribing") {
                    F01ConnectionStateMachine.State.SUBSCRIBING
                } else {
                    F01ConnectionStateMachine.State.READY
                }
            "failed" -> F01ConnectionStateMachine.State.FAILED
            "disconnected" -> F01ConnectionStateMachine.State.IDLE
            else -> null
        }
    }
}
