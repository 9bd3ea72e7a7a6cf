package com.lormevia.app.lormevia_app

/**
 * F01-specific automatic sleep recovery state: a 0403 query phase, followed when
 * needed by a 0405 regeneration phase. All access goes through [lock].
 */
class F01SleepRecoverySession {
    data class Snapshot(
        val flashWasEmpty: Boolean = false,
        val need0403: Boolean = false,
        val query0403Scheduled: Boolean = false,
        val query0403Issued: Boolean = false,
        val query0403Retries: Int = 0,
        val checkedGattSession: Long = 0L,
        val need0405: Boolean = false,
        val regenerate0405Scheduled: Boolean = false,
        val regenerate0405InFlight: Boolean = false,
        val regenerate0405Retries: Int = 0,
        val last0405QueuedAtMs: Long = 0L,
        val terminalReason: String = "",
    )

    private val lock = Any()
    private var state = Snapshot()

    /**
     * Snapshot holds only vals, so the returned value cannot change after the lock is released.
     */
    fun snapshot(): Snapshot = synchronized(lock) { state }

    fun resetAll() = synchronized(lock) { state = Snapshot() }

    /** Per-cycle flags reset; the checked GATT session, 0405 throttle and terminal reason survive. */
    fun resetForHistoryCycle() = synchronized(lock) {
        state = Snapshot(
            checkedGattSession = state.checkedGattSession,
            last0405QueuedAtMs = state.last0405QueuedAtMs,
            terminalReason = state.terminalReason,
        )
    }

    /**
     * Automatic recovery arms at most once per GATT session, and not at all once
     * a terminal reason has been recorded.
     */
    fun beginAutomaticRecovery(gattSession: Long): Boolean = synchronized(lock) {
        // Session 0 is the default checkedGattSession, so non-positive values are rejected and the
        // default never counts as a checked session.
        if (gattSession <= 0L ||
            state.checkedGattSession == gattSession ||
            state.terminalReason.isNotEmpty()
        ) return@synchronized false
        // The 0405 throttle timestamp and retry history from earlier sessions are kept by copy,
        // except the retry counters reset here.
        state = state.copy(
            flashWasEmpty = true,
            need0403 = true, query0403Scheduled = false, query0403Issued = false, query0403Retries = 0,
            checkedGattSession = gattSession,
            need0405 = false, regenerate0405Scheduled = false,
            regenerate0405InFlight = false, regenerate0405Retries = 0,
        )
        true
    }

    /** Marks the flash as empty and requests a 0403 query, unless recovery has already ended. */
    fun markFlashEmpty() = synchronized(lock) {
        if (state.terminalReason.isNotEmpty()) return@synchronized
        state = state.copy(flashWasEmpty = true, need0403 = true, need0405 = false)
    }

    fun needsQueryPersistence(): Boolean = synchronized(lock) {
        state.flashWasEmpty || state.need0403 || state.regenerate0405InFlight
    }

    /** Valid sleep data for today makes both query phases unnecessary. */
    fun noteValidSleep(isToday: Boolean) = synchronized(lock) {
        if (!isToday) return@synchronized
        state = state.copy(need0403 = false, need0405 = false)
    }

    /**
     * Ends recovery once today's sleep has been persisted, keeping the checked
     * GATT session and the 0405 throttle timestamp.
     */
    fun clearAfterPersistedQuery() = synchronized(lock) {
        state = Snapshot(
            checkedGattSession = state.checkedGattSession,
            last0405QueuedAtMs = state.last0405QueuedAtMs,
            terminalReason = "persisted_today_sleep",
        )
    }

    /** Drops scheduled phases when going to background; issued phases survive unless canceled. */
    fun pauseForBackground(canceled0403: Boolean, canceled0405: Boolean) = synchronized(lock) {
        state = state.copy(
            query0403Scheduled = false,
            query0403Issued = state.query0403Issued && !canceled0403,
            regenerate0405Scheduled = false,
            regenerate0405InFlight = state.regenerate0405InFlight && !canceled0405,
        )
    }

    /** Schedules a 0403 query unless one is already scheduled. */
    fun trySchedule0403(): Boolean = synchronized(lock) {
        if (state.query0403Scheduled) false
        else {
            state = state.copy(query0403Scheduled = true)
            true
        }
    }

    fun clear0403Scheduled() = synchronized(lock) { state = state.copy(query0403Scheduled = false) }

    fun mark0403Queued() = synchronized(lock) { state = state.copy(query0403Issued = true) }

    fun clear0403Issued() = synchronized(lock) { state = state.copy(query0403Issued = false) }

    /** Re-requests a 0403 query, unless recovery has already ended. */
    fun ensureNeed0403() = synchronized(lock) {
        if (state.terminalReason.isEmpty()) state = state.copy(need0403 = true)
    }

    /**
     * No terminal reason is recorded, so ensureNeed0403 can re-request the query later.
     */
    fun giveUp0403() = synchronized(lock) {
        state = state.copy(need0403 = false, query0403Scheduled = false, query0403Issued = false)
    }

    /**
     * Returns the count after incrementing: the first retry returns 1. The count survives until a
     * fresh Snapshot or beginAutomaticRecovery.
     */
    fun record0403Retry(): Int = synchronized(lock) {
        val next = state.query0403Retries + 1
        state = state.copy(query0403Issued = false, query0403Retries = next)
        next
    }

    /**
     * An empty 0403 response ends the query phase. A 0405 regeneration is
     * requested only if the flash had been found empty before.
     */
    fun on0403NoData(): Boolean = synchronized(lock) {
        // Read before the copy clears flashWasEmpty, so the return reflects the state on entry.
        val wasEmpty = state.flashWasEmpty
        state = state.copy(
            flashWasEmpty = false,
            need0403 = false,
            query0403Issued = false,
            need0405 = wasEmpty,
        )
        wasEmpty
    }

    fun clearPending(reason: String = "local_data_available") = synchronized(lock) {
        val gatt = state.checkedGattSession
        val throttle = state.last0405QueuedAtMs
        // The non-empty reason blocks beginAutomaticRecovery, markFlashEmpty and ensureNeed0403
        // until resetAll, resetForHistoryCycle excepted, since it keeps the reason.
        state = Snapshot(checkedGattSession = gatt, last0405QueuedAtMs = throttle, terminalReason = reason)
    }

    fun trySchedule0405(): Boolean = synchronized(lock) {
        // At most one 0405 is pending: it needs need0405 and neither a scheduled nor an in-flight
        // regeneration.
        if (!state.need0405 || state.regenerate0405Scheduled || state.regenerate0405InFlight) false
        else {
            state = state.copy(regenerate0405Scheduled = true)
            true
        }
    }

    fun clear0405Scheduled() = synchronized(lock) {
        state = state.copy(regenerate0405Scheduled = false)
    }

    fun mark0405Queued(nowMs: Long) = synchronized(lock) {
        state = state.copy(
            regenerate0405Scheduled = false,
            regenerate0405InFlight = true,
            last0405QueuedAtMs = nowMs,
        )
    }

    /**
     * need0405 stays set, so trySchedule0405 can arm another attempt afterwards.
     */
    fun mark0405TimedOut() = synchronized(lock) { state = state.copy(regenerate0405InFlight = false) }

    fun record0405Retry(clearThrottle: Boolean): Int = synchronized(lock) {
        val next = state.regenerate0405Retries + 1
        state = state.copy(
            regenerate0405Retries = next,
            last0405QueuedAtMs = if (clearThrottle) 0L else state.last0405QueuedAtMs,
        )
        next
    }

    /**
     * An empty reason keeps the previous terminal reason, so a plain giveUp0405() does not by
     * itself block a later beginAutomaticRecovery.
     */
    fun giveUp0405(reason: String = "") = synchronized(lock) {
        state = state.copy(
            need0405 = false, regenerate0405Scheduled = false, regenerate0405InFlight = false,
            terminalReason = reason.ifEmpty { state.terminalReason },
        )
    }

    /** Abandons the 0405 phase and goes back to a fresh 0403 query. */
    fun fallBackTo0403() = synchronized(lock) {
        // query0403Scheduled and both retry counters are left unchanged.
        state = state.copy(
            flashWasEmpty = false, need0403 = true, query0403Issued = false,
            need0405 = false, regenerate0405Scheduled = false, regenerate0405InFlight = false,
        )
    }
}
