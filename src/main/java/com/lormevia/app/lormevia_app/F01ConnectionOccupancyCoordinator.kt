/*
 * Decides whether a connection to targetId may start, given what the environment reports as
 * connecting or connected. Each pass takes a fresh snapshot and asks F01ConnectionOccupancyPolicy
 * for a decision. It then either returns (proceed, reuse, reject) or performs a preemption through
 * Environment and loops to check again. snapshot must reflect the effects of preemptInFlight and
 * disconnectConnected, or later passes see the same occupant and the loop runs out. After
 * MAX_RECHECKS passes without a returning decision, it emits a failure and rejects.
 */
package com.lormevia.app.lormevia_app

internal class F01ConnectionOccupancyCoordinator(
    private val environment: Environment
) {
    enum class Outcome {
        PROCEED,
        COMPLETED_SUCCESS,
        REJECTED
    }

    interface Environment {
        fun snapshot(): Snapshot
        fun preemptInFlight(stage: String)
        fun disconnectConnected(deviceId: String)
        fun emitReady(targetId: String)
        fun emitFailure(targetId: String, reason: String)
        fun trace(message: String)
    }

    data class Snapshot(
        val connectingId: String?,
        val connectReady: Boolean,
        val connectedId: String?,
        val connectStage: String
    )

    /**
     * COMPLETED_SUCCESS means an existing attempt or connection to the same target was reused, so
     * the caller should not start another one. Only the REJECTED paths call emitFailure.
     */
    fun arbitrate(targetId: String, userInitiated: Boolean): Outcome {
        var currentTarget = targetId
        var currentInitiated = userInitiated
        // Preemptions change the occupancy, so the snapshot is re-evaluated a bounded number of times.
        repeat(MAX_RECHECKS) { pass ->
            val snapshot = environment.snapshot()
            when (
                val decision = F01ConnectionOccupancyPolicy.evaluate(
                    F01ConnectionOccupancyPolicy.Input(
                        targetId = currentTarget,
                        userInitiated = currentInitiated,
                        connectingId = snapshot.connectingId,
                        connectReady = snapshot.connectReady,
                        connectedId = snapshot.connectedId
                    )
                )
            ) {
                F01ConnectionOccupancyPolicy.Decision.PROCEED ->
                    return Outcome.PROCEED
                // Joining an in-flight attempt to the same target emits neither ready nor failure
                // here, unlike REUSE_READY below.
                F01ConnectionOccupancyPolicy.Decision.REUSE_IN_FLIGHT -> {
                    environment.trace(
                        "connect_join_inflight id=$currentTarget userInitiated=$currentInitiated " +
                            "stage=${snapshot.connectStage}"
                    )
                    return Outcome.COMPLETED_SUCCESS
                }
                F01ConnectionOccupancyPolicy.Decision.REUSE_READY -> {
                    environment.emitReady(currentTarget)
                    return Outcome.COMPLETED_SUCCESS
                }
                F01ConnectionOccupancyPolicy.Decision.PREEMPT_IN_FLIGHT -> {
                    environment.trace(
                        "connect_preempt inFlight=${snapshot.connectingId.orEmpty()} " +
                            "new=$currentTarget sameTarget=false"
                    )
                    // A blank stage falls back to "connect". There is no return, so execution
                    // falls through to the recheck and the next pass re-snapshots to see whether
                    // the slot is now free.
                    environment.preemptInFlight(snapshot.connectStage.ifBlank { "connect" })
                }
                F01ConnectionOccupancyPolicy.Decision.PREEMPT_CONNECTED -> {
                    environment.trace("connect_preempt connected=${snapshot.connectedId.orEmpty()} new=$currentTarget")
                    // Also falls through to another pass, which should then see no connected
                    // device if the disconnect took effect.
                    environment.disconnectConnected(snapshot.connectedId.orEmpty())
                }
                F01ConnectionOccupancyPolicy.Decision.REJECT_IN_FLIGHT,
                F01ConnectionOccupancyPolicy.Decision.REJECT_CONNECTED -> {
                    environment.trace(
                        if (decision == F01ConnectionOccupancyPolicy.Decision.REJECT_IN_FLIGHT) {
                            "connect_rejected another_inflight=${snapshot.connectingId.orEmpty()} new=$currentTarget"
                        } else {
                            "connect_rejected already_connected=${snapshot.connectedId.orEmpty()} new=$currentTarget"
                        }
                    )
                    environment.emitFailure(
                        currentTarget,
                        checkNotNull(decision.rejectionReason)
                    )
                    return Outcome.REJECTED
                }
            }
            val nextPass = pass + 1
            environment.trace("connect_occupancy_recheck pass=$nextPass id=$currentTarget")
            currentTarget = targetId
            currentInitiated = userInitiated
        }
        /**
         * Reached only when all three passes ended in a preemption, for example when a snapshot
         * keeps reporting a different connectingId.
         */
        environment.trace("connect_rejected occupancy_not_converged id=$currentTarget")
        environment.emitFailure(currentTarget, "connection_occupancy_not_converged")
        return Outcome.REJECTED
    }

    private companion object {
        /**
         * Counts snapshot passes, so at most three preemption calls are made before the request is
         * rejected.
         */
        const val MAX_RECHECKS = 3
    }
}
