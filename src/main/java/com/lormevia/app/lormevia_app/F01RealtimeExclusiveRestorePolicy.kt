package com.lormevia.app.lormevia_app

/**
 * Tracks an exclusive realtime measurement and whether automatic sync was
 * deferred, so that ending the measurement reports whether to restore it.
 */
internal object F01RealtimeExclusiveRestorePolicy {
    data class State(
        val active: Boolean,
        val measurement: String?,
        val deferredAutomaticSync: Boolean,
    )

    data class EndDecision(
        val shouldRestore: Boolean,
        val measurement: String,
        val nextState: State,
    )

    /**
     * deferredAutomaticSync is left as it is, so a deferral recorded before or during the
     * measurement survives until end.
     */
    fun begin(
        state: State,
        measurement: String,
    ): State = state.copy(
        active = true,
        measurement = measurement,
    )

    fun end(state: State): EndDecision? {
        /**
         * Returns null only when nothing is active or deferred. A deferral alone still yields a
         * decision, with an empty measurement, and every decision resets to idle.
         */
        if (!state.active && !state.deferredAutomaticSync) return null
        return EndDecision(
            shouldRestore = state.deferredAutomaticSync,
            measurement = state.measurement.orEmpty(),
            nextState = State(active = false, measurement = null, deferredAutomaticSync = false),
        )
    }

    fun deferAutomaticSync(state: State): State = state.copy(
        deferredAutomaticSync = true,
    )
}
