package com.lormevia.app.lormevia_app

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds one recovery state, and every read and write goes through the atomic reference, so the
 * callers do not need a shared lock.
 */
internal class F01Gatt133RecoveryStore(
    initialState: F01Gatt133RecoveryState = F01Gatt133RecoveryState.idle(),
) {
    private val state = AtomicReference(initialState)

    fun snapshot(): F01Gatt133RecoveryState = state.get()

    fun replace(next: F01Gatt133RecoveryState): F01Gatt133RecoveryState {
        // Returns the state that was replaced.
        return state.getAndSet(next)
    }

    // Retries the transition until it is applied without a concurrent change.
    fun update(transition: (F01Gatt133RecoveryState) -> F01Gatt133RecoveryState): F01Gatt133RecoveryState {
        while (true) {
            val current = state.get()
            // Under contention the transition can run several times, so it must have no side
            // effects.
            val next = transition(current)
            if (state.compareAndSet(current, next)) {
                return next
            }
        }
    }
}
