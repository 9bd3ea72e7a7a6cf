/*
 * Turns write-queue events into actions. Synchronous rejects and callback failures become retry,
 * drop or channel-recovery decisions, based on a consecutive-failure count that the caller keeps
 * and passes back in. Four command codes get a minimum gap between queued sends, and the queue's
 * fill level chooses immediate or debounced draining. No state is held here: the caller must store
 * returned values such as nextConsecutiveFailures for the next call.
 */
package com.lormevia.app.lormevia_app

/**
 * Pure write-queue policy decisions, kept free of Android state.
 */
internal object F01WriteQueuePolicy {
    const val DRAIN_DEBOUNCE_MS = 16L
    const val SYNCHRONOUS_REJECT_RETRY_DELAY_MS = 180L

    enum class SynchronousRejectAction {
        RETRY_LATER,
        RECOVER_CHANNEL,
    }

    fun onSynchronousReject(
        consecutiveFailures: Int,
        threshold: Int,
    ): SynchronousRejectAction =
        if (consecutiveFailures >= threshold) {
            SynchronousRejectAction.RECOVER_CHANNEL
        } else {
            SynchronousRejectAction.RETRY_LATER
        }

    /**
     * Recovery after a callback timeout happens only if the connection was ready.
     */
    fun shouldRecoverAfterCallbackTimeout(connectReady: Boolean): Boolean = connectReady

    enum class CallbackFailureAction {
        RECOVER_STATUS_133,
        DROP_LOW_PRIORITY,
        RECOVER_CONSECUTIVE_FAILURES,
        CONTINUE_QUEUE,
    }

    data class CallbackFailureDecision(
        val action: CallbackFailureAction,
        val observedConsecutiveFailures: Int,
        val nextConsecutiveFailures: Int,
    )

    /**
     * Status 8 also maps to RECOVER_STATUS_133. The failure is counted in observed, but the stored
     * count resets to 0.
     */
    fun onCallbackFailure(
        status: Int,
        currentConsecutiveFailures: Int,
        threshold: Int,
        lowPriority: Boolean,
    ): CallbackFailureDecision =
        when {
            // 8: connection timeout, 133: generic GATT error
            status == 8 ||
                status == 133 ->
                CallbackFailureDecision(
                    action = CallbackFailureAction.RECOVER_STATUS_133,
                    observedConsecutiveFailures = currentConsecutiveFailures + 1,
                    nextConsecutiveFailures = 0,
                )

            /**
             * Low-priority failures leave the counter unchanged, so dropping them never moves the
             * queue toward recovery.
             */
            lowPriority ->
                CallbackFailureDecision(
                    action = CallbackFailureAction.DROP_LOW_PRIORITY,
                    observedConsecutiveFailures = currentConsecutiveFailures,
                    nextConsecutiveFailures = currentConsecutiveFailures,
                )

            else -> {
                // Example with threshold 3: current 2 gives observed 3, which triggers recovery
                // and a reset to 0; current 1 gives 2 and the queue continues.
                val observed = currentConsecutiveFailures + 1
                if (observed >= threshold) {
                    CallbackFailureDecision(
                        action = CallbackFailureAction.RECOVER_CONSECUTIVE_FAILURES,
                        observedConsecutiveFailures = observed,
                        nextConsecutiveFailures = 0,
                    )
                } else {
                    CallbackFailureDecision(
                        action = CallbackFailureAction.CONTINUE_QUEUE,
                        observedConsecutiveFailures = observed,
                        nextConsecutiveFailures = observed,
                    )
                }
            }
        }

    fun isManagedCommand(command: String): Boolean =
        command == "0403" || command == "0405" || command == "0502" || command == "0505"

    fun managedCommandMinGapMs(command: String): Long =
        when (command) {
            "0403" -> 2_500L
            "0405" -> 2_500L
            "0502" -> 1_500L
            "0505" -> 8_000L
            else -> 0L
        }

    fun shouldThrottleManagedCommand(
        command: String,
        lastQueuedAtMs: Long,
        nowMs: Long,
    ): Boolean {
        if (!isManagedCommand(command)) return false
        val minGapMs = managedCommandMinGapMs(command)
        // Example for 0502: queued at 10_000, now 11_000 is throttled because 1_000 < 1_500, while
        // now 11_500 is not.
        return minGapMs > 0L && nowMs - lastQueuedAtMs < minGapMs
    }

    /**
     * Elapsed time and the result are both clamped at 0. A clock that runs backwards yields the
     * full gap, a gap already passed yields 0, and unmanaged commands always yield 0.
     */
    fun remainingManagedCommandGapMs(
        command: String,
        lastQueuedAtMs: Long,
        nowMs: Long,
    ): Long =
        (managedCommandMinGapMs(command) - (nowMs - lastQueuedAtMs).coerceAtLeast(0L))
            .coerceAtLeast(0L)

    enum class DrainSchedule {
        IMMEDIATE,
        DEBOUNCED,
    }

    /**
     * Integer division: capacity 5 gives a threshold of 2, and capacity 1 gives 0, so every size
     * drains immediately.
     */
    fun drainSchedule(
        queueSize: Int,
        queueCapacity: Int,
    ): DrainSchedule =
        // At or above half capacity the queue drains immediately; below that it is debounced.
        if (queueSize >= queueCapacity / 2) {
            DrainSchedule.IMMEDIATE
        } else {
            DrainSchedule.DEBOUNCED
        }
}
