/*
 * Runs three separate one-shot timers (response, quiet and visible deadline) for the active 0x0502
 * ticket, and on expiry decides whether to finish the ticket, fail the request or only trace.
 * Every arming goes through replaceTimer, which cancels the previous timer of that kind and bumps
 * that kind's generation counter under one shared lock. When a scheduled block fires, claimCurrent
 * runs it only if its generation is still current and the ticket is still the active one in the
 * current session. observeBatch marks a session/request pair as batch, which switches quiet to
 * 15000 ms and visible to 120000 ms, and cancelAll clears that mark and invalidates all three
 * timers.
 */
package com.lormevia.app.lormevia_app

/**
 * 0x0502 健康包生命周期计时器：管理响应超时、静默超时和可见截止三个计时器，
 * 每次重排都会使旧计时器失效。
 */
internal class F01Command0502TimerCoordinator(
    private val responseTimeoutMs: Long,
    private val quietTimeoutMs: Long,
    private val visibleDeadlineMs: Long,
    private val environment: Environment,
) {
    /**
     * Handle returned by Environment.schedule; the generation counters reject stale blocks whether
     * or not cancel stops them.
     */
    interface Cancellation {
        fun cancel()
    }

    /**
     * Every lookup, schedule and outcome goes through this interface; claimCurrent calls
     * currentSession and activeTicket while holding lock.
     */
    interface Environment {
        fun currentSession(): Long
        fun activeTicket(sessionId: Long): F01Command0502Ticket?
        fun cycleSnapshot(): F01Command0502Cycle.Snapshot
        fun isAutomaticSyncActive(): Boolean
        fun finish(ticket: F01Command0502Ticket, reason: String)
        fun fail(requestId: Long, reason: String)
        fun schedule(delayMs: Long, block: () -> Unit): Cancellation
        fun trace(message: String)
    }

    private enum class TimerKind { RESPONSE, QUIET, VISIBLE }

    private val lock = Any()
    private var responseTimer: Cancellation? = null
    private var quietTimer: Cancellation? = null
    private var visibleTimer: Cancellation? = null
    /**
     * Bumped on every replace or cancel of that kind. For example, a block armed at 3 that fires
     * after a re-arm to 4 sees 4 != 3 and does nothing.
     */
    private var responseGeneration = 0L
    private var quietGeneration = 0L
    private var visibleGeneration = 0L
    /**
     * The (sessionId, requestId) pair from observeBatch that selects the longer batch timeouts, or
     * null after cancelAll.
     */
    private var batchTicket: Pair<Long, Long>? = null

    init {
        require(responseTimeoutMs > 0)
        require(quietTimeoutMs > 0)
        require(visibleDeadlineMs > 0)
    }

    fun observeBatch(ticket: F01Command0502Ticket) {
        synchronized(lock) {
            val key = ticket.sessionId to ticket.requestId
            // Only the first batch for a pair arms the visible deadline, so later batches do not
            // push it back.
            if (batchTicket != key) {
                batchTicket = key
                // This call re-enters lock through replaceTimer, which works because JVM monitors
                // are reentrant.
                armVisibleDeadline(ticket)
            }
        }
        // A batch arriving stops the response wait, and the quiet timer restarts from now on every
        // batch.
        cancelResponse()
        armQuietForActive("batch_transport")
    }

    fun noteBatchTransportActivity() {
        val session = environment.currentSession()
        // Does nothing when there is no active ticket or the active ticket is not the batch pair.
        val ticket = environment.activeTicket(session) ?: return
        val isBatch = synchronized(lock) {
            batchTicket == ticket.sessionId to ticket.requestId
        }
        if (isBatch) {
            armQuietForActive("batch_fragment")
        }
    }

    /**
     * 若当前周期已收到健康响应则直接取消响应计时器，否则重新排程。
     */
    fun armResponseTimeout(ticket: F01Command0502Ticket) {
        val cycle = environment.cycleSnapshot()
        // A health response already recorded for this exact cycle means there is nothing left to
        // wait for.
        if (cycle.matches(ticket.sessionId, ticket.requestId) && cycle.sawHealthResponse) {
            cancelResponse()
            return
        }
        replaceTimer(TimerKind.RESPONSE, responseTimeoutMs, ticket) { t ->
            val snapshot = environment.cycleSnapshot()
            environment.trace(
                "0502_health_response_timeout session=${ticket.sessionId} requestId=${ticket.requestId} origin=${ticket.origin.name.lowercase()} attempt=${ticket.attempt} deliveryConfirmed=${snapshot.deliveryConfirmed} sawHealth=${snapshot.sawHealthResponse}",
            )
            // Checks the snapshot taken at expiry, not at arming, so a confirmation that arrives
            // during the wait is seen.
            if (snapshot.matches(ticket.sessionId, ticket.requestId) && snapshot.deliveryConfirmed) {
                // 已确认送达：按无响应正常结束；否则视为写入回调超时。
                environment.finish(t, "health_response_timeout")
            } else {
                environment.fail(ticket.requestId, "gatt_write_callback_timeout")
            }
        }
    }

    fun armQuietForActive(reason: String): Boolean {
        val session = environment.currentSession()
        // Returns false with no timer armed when the session has no active ticket.
        val ticket = environment.activeTicket(session) ?: return false
        val timeout = synchronized(lock) {
            // For example, with quietTimeoutMs = 3000, a normal ticket waits 3000 ms and the batch
            // ticket waits 15000 ms.
            if (batchTicket == ticket.sessionId to ticket.requestId) 15_000L else quietTimeoutMs
        }
        replaceTimer(TimerKind.QUIET, timeout, ticket) { t ->
            if (environment.isAutomaticSyncActive()) {
                environment.finish(t, "quiet_$reason")
            }
        }
        return true
    }

    fun armVisibleDeadline(ticket: F01Command0502Ticket) {
        val deadline = synchronized(lock) {
            if (batchTicket == ticket.sessionId to ticket.requestId) 120_000L else visibleDeadlineMs
        }
        replaceTimer(TimerKind.VISIBLE, deadline, ticket) { t ->
            val snapshot = environment.cycleSnapshot()
            // t is the claimed active ticket; claimCurrent ensures it has the same session and
            // request ids as the captured ticket.
            if (snapshot.matches(t.sessionId, t.requestId) && snapshot.deliveryConfirmed) {
                environment.trace(
                    "0502_visible_deadline session=${ticket.sessionId} requestId=${ticket.requestId} deadlineMs=$deadline",
                )
                environment.finish(t, "visible_deadline")
            } else {
                // Without confirmed delivery the deadline only traces, and the ticket stays
                // active.
                val reason = if (snapshot.matches(t.sessionId, t.requestId)) {
                    "delivery_unconfirmed"
                } else {
                    "cycle_mismatch"
                }
                environment.trace(
                    "0502_visible_deadline_ignore session=${t.sessionId} requestId=${t.requestId} reason=$reason",
                )
            }
        }
    }

    /**
     * The generation bump also rejects a block that has already been queued.
     */
    fun cancelResponse() = synchronized(lock) {
        responseGeneration += 1
        responseTimer?.cancel()
        responseTimer = null
    }

    fun cancelAll(reason: String) {
        synchronized(lock) {
            responseGeneration += 1
            quietGeneration += 1
            visibleGeneration += 1
            batchTicket = null
            responseTimer?.cancel()
            quietTimer?.cancel()
            visibleTimer?.cancel()
            responseTimer = null
            quietTimer = null
            visibleTimer = null
        }
        // Traces after releasing lock so the callback runs outside it.
        environment.trace("0502_timers_cancel reason=$reason")
    }

    private fun replaceTimer(
        kind: TimerKind,
        delayMs: Long,
        ticket: F01Command0502Ticket,
        block: (F01Command0502Ticket) -> Unit,
    ) = synchronized(lock) {
        timer(kind)?.cancel()
        val generation = incrementGeneration(kind)
        setTimer(kind, environment.schedule(delayMs) {
            // A rejected claim drops the firing silently.
            val current = claimCurrent(kind, generation, ticket) ?: return@schedule
            block(current)
        })
    }

    private fun claimCurrent(
        kind: TimerKind,
        token: Long,
        ticket: F01Command0502Ticket,
    ): F01Command0502Ticket? = synchronized(lock) {
        // Rejects the block if it was superseded, or if the session has changed since arming.
        if (generation(kind) != token || ticket.sessionId != environment.currentSession()) {
            return null
        }
        val active = environment.activeTicket(ticket.sessionId) ?: return null
        if (active.requestId != ticket.requestId) {
            return null
        }
        // Only clears the slot and leaves the generation unchanged, so the handle of a timer that
        // has fired is never cancelled later.
        clearTimerLocked(kind)
        active
    }

    private fun incrementGeneration(kind: TimerKind): Long = when (kind) {
        // The pre-increment returns the new value, which becomes the token captured by the
        // scheduled block.
        TimerKind.RESPONSE -> ++responseGeneration
        TimerKind.QUIET -> ++quietGeneration
        TimerKind.VISIBLE -> ++visibleGeneration
    }

    private fun generation(kind: TimerKind): Long = when (kind) {
        TimerKind.RESPONSE -> responseGeneration
        TimerKind.QUIET -> quietGeneration
        TimerKind.VISIBLE -> visibleGeneration
    }

    private fun timer(kind: TimerKind): Cancellation? = when (kind) {
        TimerKind.RESPONSE -> responseTimer
        TimerKind.QUIET -> quietTimer
        TimerKind.VISIBLE -> visibleTimer
    }

    private fun setTimer(kind: TimerKind, timer: Cancellation?) {
        when (kind) {
            TimerKind.RESPONSE -> responseTimer = timer
            TimerKind.QUIET -> quietTimer = timer
            TimerKind.VISIBLE -> visibleTimer = timer
        }
    }

    private fun clearTimerLocked(kind: TimerKind) {
        when (kind) {
            TimerKind.RESPONSE -> responseTimer = null
            TimerKind.QUIET -> quietTimer = null
            TimerKind.VISIBLE -> visibleTimer = null
        }
    }
}
