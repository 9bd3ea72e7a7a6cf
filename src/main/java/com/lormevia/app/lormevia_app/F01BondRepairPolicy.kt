/*
 * Holds the timing constants for bond repair and the rule a poll loop uses to stop waiting:
 * shouldAdvance is true once the deadline is reached or the state the target waits for is seen.
 */
package com.lormevia.app.lormevia_app

object F01BondRepairPolicy {
    const val CREATE_BOND_RETRY_MS: Long = 400L
    const val CREATE_BOND_START_TIMEOUT_MS: Long = 1_200L
    const val REMOVE_BOND_TIMEOUT_MS: Long = 3_000L
    const val POLL_INTERVAL_MS: Long = 120L
    const val CREATE_BOND_REQUEST_MAX_ATTEMPTS: Int = 3

    enum class WaitTarget { UNBONDED, BOND_START }

    enum class ObservedState { NONE, BONDING, BONDED, UNKNOWN }

    fun shouldAdvance(
        target: WaitTarget,
        observedState: ObservedState,
        deadlineReached: Boolean,
    ): Boolean = deadlineReached || when (target) {
        WaitTarget.UNBONDED -> observedState == ObservedState.NONE
        WaitTarget.BOND_START -> {
            observedState == ObservedState.BONDING ||
                observedState == ObservedState.BONDED
        }
    }
}
