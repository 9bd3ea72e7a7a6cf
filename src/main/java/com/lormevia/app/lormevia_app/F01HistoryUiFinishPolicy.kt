/*
 * Maps a snapshot of history session flags to the single next step for finishing the UI. The
 * checks run in a fixed priority order, and the first one that matches decides the action.
 */
package com.lormevia.app.lormevia_app

internal object F01HistoryUiFinishPolicy {
    data class Snapshot(
        val finished: Boolean,
        val automatic0502Mode: Boolean,
        val automaticCycleRequestId: Long,
        val automaticCycleFinishing: Boolean,
        val manual0505Mode: Boolean,
        val manualQuietFinishReady: Boolean,
        val awaitingHeartRate: Boolean,
        val awaitingSpo2: Boolean,
        val awaitingSleep: Boolean,
        val awaitingSteps: Boolean,
        val awaitingBloodPressure: Boolean,
        val awaitingTemperature: Boolean,
        val awaitingStress: Boolean
    )

    enum class Action {
        NO_OP,
        DEFER_AUTOMATIC_CYCLE,
        DEFER_MANUAL_QUIET_WINDOW,
        WAIT_FOR_LIVE_METRICS,
        WAIT_FOR_HISTORY_METRICS,
        FINISH
    }

    /**
     * Order matters here. A finished snapshot returns NO_OP even when metrics are still awaited.
     * Automatic 0502 mode defers only when a cycle request id is positive and that cycle is not
     * already finishing, so an id of 0 falls through to the later checks.
     */
    fun action(snapshot: Snapshot): Action {
        if (snapshot.finished) {
            return Action.NO_OP
        }
        if (
            snapshot.automatic0502Mode &&
            snapshot.automaticCycleRequestId > 0L &&
            !snapshot.automaticCycleFinishing
        ) {
            return Action.DEFER_AUTOMATIC_CYCLE
        }
        if (snapshot.manual0505Mode && !snapshot.manualQuietFinishReady) {
            return Action.DEFER_MANUAL_QUIET_WINDOW
        }
        // Heart rate and SpO2 are checked before the history metrics. If both kinds are pending,
        // WAIT_FOR_LIVE_METRICS wins.
        if (snapshot.awaitingHeartRate || snapshot.awaitingSpo2) {
            return Action.WAIT_FOR_LIVE_METRICS
        }
        if (
            snapshot.awaitingSleep ||
            snapshot.awaitingSteps ||
            snapshot.awaitingBloodPressure ||
            snapshot.awaitingTemperature ||
            snapshot.awaitingStress
        ) {
            return Action.WAIT_FOR_HISTORY_METRICS
        }
        // This is reached only when neither deferral applies and no awaiting flag is set.
        return Action.FINISH
    }
}
