/*
 * Tracks at most one pending reconnect window as an immutable State: request opens a window under
 * a new generation or upgrades its reason, consume closes only the matching generation, and cancel
 * clears it. Callers must keep each returned State and pass consume the generation captured when
 * scheduling.
 */
package com.lormevia.app.lormevia_app

object F01ReconnectArbiterPolicy {
    data class State(
        val generation: Long = 0L,
        val scheduled: Boolean = false,
        val reason: String = "unknown",
        val priority: Int = -1
    )

    data class RequestResult(
        val state: State,
        val shouldScheduleWindow: Boolean
    )

    data class ConsumeResult(
        val state: State,
        val reason: String?
    )

    fun request(current: State, reason: String, priority: Int): RequestResult {
        if (!current.scheduled) {
            return RequestResult(
                state = State(current.generation + 1L, true, reason, priority),
                shouldScheduleWindow = true
            )
        }
        /**
         * Only a strictly higher priority replaces the reason, so an equal priority keeps the
         * first reason. No second window is scheduled either way.
         */
        return if (priority > current.priority) {
            RequestResult(
                state = current.copy(reason = reason, priority = priority),
                shouldScheduleWindow = false
            )
        } else {
            RequestResult(current, false)
        }
    }

    fun cancel(current: State): State =
        current.copy(scheduled = false, reason = "unknown", priority = -1)

    fun consume(current: State, generation: Long): ConsumeResult =
        if (!current.scheduled || current.generation != generation) {
            ConsumeResult(current, null)
        } else {
            ConsumeResult(cancel(current), current.reason)
        }
}
