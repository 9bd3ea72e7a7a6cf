/*
 * Tracks timing and status for one connection attempt at a time, holding it as a single Snapshot
 * that each update replaces whole. Callers report progress through state(), checkpoint() and
 * firstBusinessPacket(), and read it back through snapshot(). A state() call with a new attemptId
 * starts a fresh record. checkpoint() and firstBusinessPacket() only act when their attemptId
 * matches the current one, so state() must come first for each attempt. Every method is
 * synchronized on the instance, and each update also writes one log line.
 */
package com.lormevia.app.lormevia_app

class F01ConnectionDiagnosticsBoundary(
    private val log: (String) -> Unit,
) {
    /**
     * Stores absolute wall-clock times; the elapsed helpers turn them into offsets from
     * startedAtMs, floored at 0 in case the clock stepped backwards.
     */
    data class Snapshot(
        val attemptId: String,
        val deviceId: String,
        val startedAtMs: Long,
        val lastState: String,
        val lastStage: String,
        val lastStatus: Int?,
        val lastReason: String,
        val firstBusinessPacketAtMs: Long,
        val stateTimesMs: Map<String, Long>,
        val checkpointTimesMs: Map<String, Long>,
        val metadata: Map<String, String>,
    ) {
        fun stateElapsedMs(): Map<String, Long> = elapsedMap(stateTimesMs)

        fun checkpointElapsedMs(): Map<String, Long> = elapsedMap(checkpointTimesMs)

        /**
         * Zero means no business packet yet, so this returns null; for example, a start at 1000
         * and a packet at 1350 give 350.
         */
        fun firstBusinessPacketElapsedMs(): Long? =
            if (firstBusinessPacketAtMs > 0L) {
                (firstBusinessPacketAtMs - startedAtMs).coerceAtLeast(0L)
            } else {
                null
            }

        private fun elapsedMap(times: Map<String, Long>): Map<String, Long> =
            times.mapValues { (_, at) -> (at - startedAtMs).coerceAtLeast(0L) }
    }

    /**
     * A startedAtMs of 0 marks that no attempt has started, so the first state() call takes its
     * own clock reading as the start.
     */
    private var state = Snapshot(
        attemptId = "",
        deviceId = "",
        startedAtMs = 0L,
        lastState = "idle",
        lastStage = "",
        lastStatus = null,
        lastReason = "",
        firstBusinessPacketAtMs = 0L,
        stateTimesMs = emptyMap(),
        checkpointTimesMs = emptyMap(),
        metadata = emptyMap(),
    )

    @Synchronized
    fun state(
        attemptId: String,
        deviceId: String,
        value: String,
        stage: String?,
        status: Int?,
        reason: String?,
    ) {
        val nowMs = System.currentTimeMillis()
        val previous = state
        // Within one attempt the first start time is kept, so every elapsed value measures from
        // the attempt's first state. A new attemptId restarts the clock and discards earlier state
        // times, checkpoints, metadata and first-packet time.
        val canReuseStartedAt =
            previous.attemptId == attemptId && previous.startedAtMs > 0L
        val startedAtMs = if (canReuseStartedAt) previous.startedAtMs else nowMs
        // Stage, status and reason describe only the latest call; they are not carried over, and a
        // null stage or reason is stored as "".
        val terminal = stage ?: ""
        val reasonText = reason ?: ""
        // A non-blank stage is recorded under its own name, otherwise under the state value.
        val stateTimes =
            (if (previous.attemptId == attemptId) previous.stateTimesMs else emptyMap()) +
                ((stage?.takeIf { it.isNotBlank() } ?: value) to nowMs)
        val checkpointTimes =
            if (previous.attemptId == attemptId) previous.checkpointTimesMs else emptyMap()
        val metadata = if (previous.attemptId == attemptId) previous.metadata else emptyMap()
        // A name that repeats within an attempt keeps only its latest time, because map plus
        // replaces an existing key.
        state = Snapshot(
            attemptId = attemptId,
            deviceId = deviceId,
            startedAtMs = startedAtMs,
            lastState = value,
            lastStage = terminal,
            lastStatus = status,
            lastReason = reasonText,
            firstBusinessPacketAtMs =
                if (previous.attemptId == attemptId) previous.firstBusinessPacketAtMs else 0L,
            stateTimesMs = stateTimes,
            checkpointTimesMs = checkpointTimes,
            metadata = metadata,
        )
        // A null status is logged as -1.
        log(
            "connection_diag state=$value stage=${stage ?: ""} " +
                "status=${status ?: -1} reason=${reason ?: ""} atMs=$nowMs",
        )
    }

    /**
     * Ignored when attemptId is not the current attempt. A repeated name overwrites its time, and
     * detail keys overwrite earlier metadata values with the same key.
     */
    @Synchronized
    fun checkpoint(attemptId: String, name: String, details: Map<String, String> = emptyMap()) {
        val current = state
        if (current.attemptId != attemptId) return
        val nowMs = System.currentTimeMillis()
        state =
            current.copy(
                checkpointTimesMs = current.checkpointTimesMs + (name to nowMs),
                metadata = current.metadata + details,
            )
        log("connection_diag checkpoint=$name details=${details} atMs=$nowMs")
    }

    /**
     * Only the first call per attempt is recorded and logged; later calls return without changing
     * anything.
     */
    @Synchronized
    fun firstBusinessPacket(attemptId: String, command: String, source: String) {
        val current = state
        if (current.attemptId != attemptId || current.firstBusinessPacketAtMs > 0L) return
        val nowMs = System.currentTimeMillis()
        state = current.copy(firstBusinessPacketAtMs = nowMs)
        log("connection_diag first_business_packet cmd=$command source=$source atMs=$nowMs")
    }

    /**
     * Because updates replace the Snapshot instead of changing it, the returned object stays
     * consistent.
     */
    @Synchronized
    fun snapshot(): Snapshot = state
}
