/*
 * Runs one manual 0505 command per session and decides when its transport has finished, using a
 * single quiet timer that gets replaced each time it is rescheduled. `launch` starts the session
 * through `Environment`, enqueues the command and arms the timer with the initial stream wait.
 * Each `onProtocolActivity` replaces that timer with one using the packet quiet wait. A generation
 * counter, guarded by `timerLock`, retires older timers: every reschedule and every `cancel`
 * increments it, and a timer acts only if the counter still equals the value it captured. When a
 * live timer fires, the emptiness of the incomplete non-step types goes to the reliability rules,
 * which choose between `completeTransport` and `finishDegraded`.
 */
package com.lormevia.app.lormevia_app

/**
 * Owns the transport-level manual 0505 launch and quiet-period completion.
 */
internal class F01Manual0505Coordinator(
    private val initialStreamWaitMs: Long,
    private val packetQuietWaitMs: Long,
    private val environment: Environment,
) {
    interface Cancellation {
        fun cancel()
    }

    interface Environment {
        fun beginSession(deviceId: String, phase: String): Boolean
        fun send0505(): Boolean
        fun trace(message: String)
        fun schedule(delayMs: Long, block: () -> Unit): Cancellation
        fun isManualSessionActive(): Boolean
        fun packetCount(): Int
        fun incompleteNonStepTypes(): Set<String>
        fun completeTransport()
        fun finishDegraded(reason: String)
        fun onCommandQueued()
    }

    sealed class LaunchResult {
        data object JoinedExisting : LaunchResult()
        data class Started(val commandQueued: Boolean) : LaunchResult()
    }

    /**
     * Guards the generation increments and the `quietTimer` replacement, so both change together.
     */
    private val timerLock = Any()

    /**
     * Volatile because the scheduled block reads it without taking `timerLock`.
     */
    @Volatile
    private var generation: Long = 0L
    private var quietTimer: Cancellation? = null

    init {
        require(initialStreamWaitMs > 0) { "manual 0505 initial wait must be positive" }
        require(packetQuietWaitMs > 0) { "manual 0505 packet quiet wait must be positive" }
    }

    fun launch(deviceId: String, phase: String): LaunchResult {
        if (!environment.beginSession(deviceId, phase)) return LaunchResult.JoinedExisting
        // Snapshot taken before `send0505`, so protocol activity that arrives during the enqueue
        // stops the initial-wait timer from replacing the packet timer. Example: the snapshot is 4
        // and activity moves the count to 5, so `scheduleQuietFinish` sees 5 ≠ 4 and skips.
        val scheduledGeneration = synchronized(timerLock) { generation }
        val enqueued = environment.send0505()
        environment.trace("manual_0505_command_enqueued ok=$enqueued id=$deviceId")
        if (enqueued) {
            environment.onCommandQueued()
            scheduleQuietFinish("0505_sent_wait_stream", false, scheduledGeneration)
        } else {
            // A failed enqueue ends the session degraded at once with no timer, yet the call still
            // returns `Started(false)`.
            environment.finishDegraded("0505_enqueue_failed")
        }
        return LaunchResult.Started(enqueued)
    }

    fun onProtocolActivity(reason: String) {
        if (!environment.isManualSessionActive()) {
            environment.trace("manual_0505_quiet_finish_skip reason=$reason session=inactive")
            return
        }
        // Passes no expected generation, so any pending timer is replaced, including the
        // initial-wait one.
        scheduleQuietFinish(reason, true)
    }

    fun cancel(reason: String) {
        synchronized(timerLock) {
            // The increment also disarms a callback that the scheduler has already started but
            // that has not yet checked `generation`.
            generation += 1
            quietTimer?.cancel()
            quietTimer = null
        }
        environment.trace("manual_0505_timer_cancel reason=$reason")
    }

    private fun scheduleQuietFinish(
        reason: String,
        sawPacket: Boolean,
        expectedGeneration: Long? = null,
    ) {
        val delayMs = if (sawPacket) packetQuietWaitMs else initialStreamWaitMs
        // Captured by the timer closure and set under the lock to the generation that this timer
        // owns.
        var expected = 0L
        synchronized(timerLock) {
            // Only the launch path supplies `expectedGeneration`.
            if (expectedGeneration != null && generation != expectedGeneration) {
                environment.trace(
                    "manual_0505_initial_timer_skip reason=protocol_activity_observed " +
                        "expectedGeneration=$expectedGeneration currentGeneration=$generation",
                )
                return
            }
            generation += 1
            expected = generation
            quietTimer?.cancel()
            quietTimer = environment.schedule(delayMs) {
                // A stale timer or an ended session does nothing here, so only the newest timer
                // can end the transport.
                if (generation == expected && environment.isManualSessionActive()) {
                    val incomplete = environment.incompleteNonStepTypes()
                    // Completion depends only on whether any non-step type is incomplete; the
                    // packet count appears only in the trace.
                    val complete = F01SyncReliabilityRules.manual0505TransportComplete(
                        incomplete.isEmpty(),
                    )
                    environment.trace(
                        "manual_0505_quiet_check reason=$reason kind=${if (sawPacket) "stream_quiet" else "wait_for_stream_timeout"} " +
                            "packets=${environment.packetCount()} sawPacket=$sawPacket stepsOptional=true " +
                            "incomplete=${incomplete.joinToString(",")} complete=$complete retry=false",
                    )
                    if (complete) {
                        environment.completeTransport()
                    } else {
                        environment.finishDegraded("0505_incomplete_stream")
                    }
                }
            }
        }
    }
}
