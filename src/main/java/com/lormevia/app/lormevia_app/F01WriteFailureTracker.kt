/*
 * Counts consecutive write failures and asks F01WriteQueuePolicy what to do about each one,
 * storing back the count that the decision implies; a success or a reset sets the count to zero.
 */
package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.F01WriteQueuePolicy.CallbackFailureDecision
import com.lormevia.app.lormevia_app.F01WriteQueuePolicy.SynchronousRejectAction

/**
 * Thread-safe owner of the F01 write-failure counter. The monitor prevents stale
 * read-modify-write updates of the consecutive-failure count.
 */
internal class F01WriteFailureTracker(private val recoveryThreshold: Int) {
    data class SynchronousFailure(
        val observedConsecutiveFailures: Int,
        val action: SynchronousRejectAction
    )

    private var consecutiveFailures = 0

    @Synchronized
    fun recordSynchronousFailure(): SynchronousFailure {
        // The failure being recorded is counted before the policy is asked, so with two earlier
        // failures the policy sees 3.
        val observed = consecutiveFailures + 1
        val action = F01WriteQueuePolicy.onSynchronousReject(observed, recoveryThreshold)
        // A channel recovery zeroes the count so the next failure starts a new run; any other
        // action keeps the incremented count.
        consecutiveFailures = if (action == SynchronousRejectAction.RECOVER_CHANNEL) 0 else observed
        return SynchronousFailure(observed, action)
    }

    @Synchronized
    fun recordCallbackFailure(status: Int, lowPriority: Boolean): CallbackFailureDecision {
        // Unlike the synchronous path, the policy gets the count from before this failure and
        // chooses the next count itself.
        val decision = F01WriteQueuePolicy.onCallbackFailure(status, consecutiveFailures, recoveryThreshold, lowPriority)
        consecutiveFailures = decision.nextConsecutiveFailures
        return decision
    }

    @Synchronized
    fun markSuccess() {
        consecutiveFailures = 0
    }

    @Synchronized
    fun reset() {
        consecutiveFailures = 0
    }

    @Synchronized
    fun current(): Int = consecutiveFailures
}
