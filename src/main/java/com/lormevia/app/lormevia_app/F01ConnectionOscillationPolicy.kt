/*
 * Counts connection transitions inside a window that starts at the first transition. Once the
 * window has elapsed the count restarts at one, and isOscillating compares the count with the
 * caller's threshold.
 */
package com.lormevia.app.lormevia_app

internal object F01ConnectionOscillationPolicy {
    data class State(
        val transitions: Int,
        val windowStartedAtMs: Long
    )

    fun recordTransition(
        previous: State,
        nowMs: Long,
        windowMs: Long = 60_000L
    ): State {
        /**
         * A windowStartedAtMs of 0 marks an unset state. Example: start 1_000 and now 61_001 give
         * a gap of 60_001, which exceeds 60_000, so a new window begins.
         */
        if (previous.windowStartedAtMs == 0L || nowMs - previous.windowStartedAtMs > windowMs) {
            return State(transitions = 1, windowStartedAtMs = nowMs)
        }
        return State(
            transitions = previous.transitions + 1,
            windowStartedAtMs = previous.windowStartedAtMs
        )
    }

    fun isOscillating(state: State, threshold: Int): Boolean =
        state.transitions >= threshold
}
