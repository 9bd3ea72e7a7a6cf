/*
 * Tracks one sync run with a fixed retry budget: a failed sync first retries on the same link,
 * then asks for one reconnect, then fails. Each event method returns a Sy02SyncAction telling the
 * caller what to do next. Events that do not fit the current phase get Ignore. requestSync starts
 * a run, reconnectReady or reconnectFailed is expected after a Reconnect action, and cancel resets
 * everything to idle.
 */
package com.lormevia.app.lormevia_app.sy02

class Sy02ConnectionSyncStateMachine {
    private enum class Phase { IDLE, SYNCING, WAITING_FOR_RECONNECT, COMPLETE, FAILED }

    private var phase = Phase.IDLE
    private var attempt = 0
    private var sameLinkRetryUsed = false
    private var reconnectUsed = false

    val isActive: Boolean
        get() = phase == Phase.SYNCING || phase == Phase.WAITING_FOR_RECONNECT

    val isWaitingForReconnect: Boolean
        get() = phase == Phase.WAITING_FOR_RECONNECT

    /**
     * A run cannot restart while it is active, but a COMPLETE or FAILED machine can start again,
     * and that resets the attempt to 1 and clears both retry flags.
     */
    fun requestSync(): Sy02SyncAction {
        if (isActive) return Sy02SyncAction.Ignore
        phase = Phase.SYNCING
        attempt = 1
        sameLinkRetryUsed = false
        reconnectUsed = false
        return Sy02SyncAction.StartSync(attempt)
    }

    fun syncSucceeded(coreCallbacksComplete: Boolean): Sy02SyncAction {
        if (phase != Phase.SYNCING) return Sy02SyncAction.Ignore
        // Incomplete core callbacks are treated as a sync failure, so they draw on the same retry
        // budget.
        if (!coreCallbacksComplete) return syncFailed("missing_core_callbacks")
        phase = Phase.COMPLETE
        return Sy02SyncAction.Complete
    }

    fun syncFailed(reason: String): Sy02SyncAction {
        if (phase != Phase.SYNCING) return Sy02SyncAction.Ignore
        // Worked example: attempt 1 fails and gives StartSync(2), attempt 2 fails and gives
        // Reconnect, then after reconnectReady attempt 3 fails and gives Fail.
        if (!sameLinkRetryUsed) {
            sameLinkRetryUsed = true
            attempt += 1
            return Sy02SyncAction.StartSync(attempt)
        }
        if (!reconnectUsed) {
            reconnectUsed = true
            phase = Phase.WAITING_FOR_RECONNECT
            return Sy02SyncAction.Reconnect(reason)
        }
        phase = Phase.FAILED
        return Sy02SyncAction.Fail(reason)
    }

    fun linkFailed(reason: String): Sy02SyncAction {
        if (phase != Phase.SYNCING) return Sy02SyncAction.Ignore
        // A link loss skips the same-link retry and also marks it used, so once reconnected, any
        // later failure goes straight to Fail.
        if (!reconnectUsed) {
            reconnectUsed = true
            sameLinkRetryUsed = true
            phase = Phase.WAITING_FOR_RECONNECT
            return Sy02SyncAction.Reconnect(reason)
        }
        phase = Phase.FAILED
        return Sy02SyncAction.Fail(reason)
    }

    fun reconnectReady(): Sy02SyncAction {
        if (phase != Phase.WAITING_FOR_RECONNECT) return Sy02SyncAction.Ignore
        phase = Phase.SYNCING
        // The attempt counter keeps counting across the reconnect, so StartSync numbers never
        // repeat within one run.
        attempt += 1
        return Sy02SyncAction.StartSync(attempt)
    }

    fun reconnectFailed(reason: String): Sy02SyncAction {
        if (phase != Phase.WAITING_FOR_RECONNECT) return Sy02SyncAction.Ignore
        phase = Phase.FAILED
        return Sy02SyncAction.Fail(reason)
    }

    fun cancel() {
        phase = Phase.IDLE
        attempt = 0
        sameLinkRetryUsed = false
        reconnectUsed = false
    }
}
