/*
 * Turns the flags that describe a failed connection attempt into one follow-up action, then
 * derives a trace label and a discovery-retry decision from that action. resolve takes the first
 * true flag in a fixed priority order. A repeated GATT 133 is marked terminal only when no other
 * path has claimed the failure.
 */
package com.lormevia.app.lormevia_app

internal object F01ConnectionFailureOutcomePolicy {
    enum class Action {
        GATT_RETRY_PENDING,
        GATT_133_RECOVERY_SCAN,
        BOND_REPAIR_PENDING,
        FAILED,
        PREEMPTED_SILENTLY
    }

    data class Outcome(
        val action: Action,
        val repeatedGatt133Terminal: Boolean
    ) {
        val traceResult: String
            get() = when (action) {
                Action.GATT_RETRY_PENDING,
                Action.FAILED -> "connect_failed"
                Action.GATT_133_RECOVERY_SCAN -> "gatt_133_recovery_scan"
                Action.BOND_REPAIR_PENDING -> "bond_repair_pending"
                Action.PREEMPTED_SILENTLY -> "connect_preempted"
            }

        /**
         * For outcomes built by resolve, GATT_RETRY_PENDING always qualifies, because resolve sets
         * repeatedGatt133Terminal only on FAILED.
         */
        val shouldScheduleDiscoveryRetry: Boolean
            get() = action == Action.GATT_RETRY_PENDING && !repeatedGatt133Terminal ||
                action == Action.FAILED && !repeatedGatt133Terminal
    }

    fun resolve(
        emitFailure: Boolean,
        directGattRetryScheduled: Boolean,
        startGatt133Recovery: Boolean,
        bondRepairScheduled: Boolean,
        repeatedGatt133: Boolean
    ): Outcome {
        // Order decides the result: emitFailure=true with both directGattRetryScheduled and
        // bondRepairScheduled set gives GATT_RETRY_PENDING, and bond repair is ignored.
        val action = when {
            emitFailure.not() -> Action.PREEMPTED_SILENTLY
            directGattRetryScheduled -> Action.GATT_RETRY_PENDING
            startGatt133Recovery -> Action.GATT_133_RECOVERY_SCAN
            bondRepairScheduled -> Action.BOND_REPAIR_PENDING
            else -> Action.FAILED
        }
        return Outcome(
            action = action,
            repeatedGatt133Terminal = repeatedGatt133 && action == Action.FAILED
        )
    }
}
