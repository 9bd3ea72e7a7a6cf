/*
 * Accepts requests from several trigger sources into a per-session FIFO queue and issues them one
 * at a time as tickets, with a bounded number of retries. Each enqueue call checks the caller's
 * session id, rejects a trigger already accepted in this session, and appends an intent. startNext
 * then turns the oldest intent into the single active ticket. Callers report the outcome through
 * markFailure, startRetry and markActiveSuccess, passing session and request ids so that results
 * for an older ticket or session are ignored. All public gate methods are synchronized, and no
 * request is accepted until beginSession has set a positive id.
 */
package com.lormevia.app.lormevia_app

import java.util.ArrayDeque

/**
 * Returns true only when neither a background timestamp nor a foreground epoch has been recorded
 * (both zero or negative); for example, (0, 0) gives true and (0, 3) gives false.
 */
internal fun isColdStartForegroundEntry(
    lastAppBackgroundAtMs: Long,
    foregroundEpoch: Long,
): Boolean = lastAppBackgroundAtMs <= 0L && foregroundEpoch <= 0L

/**
 * Serializes F-01 0502 requests within one session. Each trigger event is
 * accepted at most once and only one request is active at a time.
 */
internal class F01Command0502SessionGate {
    /**
     * Set only while a ticket is active: IN_FLIGHT awaits a result, and WAITING_RETRY means a
     * failure allowed another attempt that startRetry has not yet issued.
     */
    private enum class ActiveState {
        IN_FLIGHT,
        WAITING_RETRY,
    }

    private data class Intent(
        val origin: F01Command0502Origin,
        val eventId: Long,
    )

    /**
     * Accepted intents that have not been started yet; startNext takes them from the front in
     * arrival order.
     */
    private val pending = ArrayDeque<Intent>()
    /**
     * One set serves both user config origins, so an id sent once as global and once as metric
     * config is accepted only the first time.
     */
    private val acceptedConfigEvents = mutableSetOf<Long>()
    /**
     * Foreground epochs and background run ids accepted this session; when add returns false, the
     * id is a duplicate and is rejected.
     */
    private val acceptedForegroundEpochs = mutableSetOf<Long>()
    private val acceptedBackgroundRuns = mutableSetOf<Long>()

    /**
     * Zero means no session; isCurrentSession never matches it, because it requires a positive
     * expected id.
     */
    private var sessionId = 0L
    /**
     * Not reset by beginSession or endSession, so request ids keep rising across sessions and a
     * late result from an old session cannot match a new ticket.
     */
    private var nextRequestId = 0L
    private var active: F01Command0502Ticket? = null
    private var activeState: ActiveState? = null
    /**
     * Connect-ready and cold-start triggers carry no event id, so each of these flags allows its
     * trigger once per session.
     */
    private var connectReadyAccepted = false
    private var coldStartAccepted = false

    /**
     * Starts the new session unconditionally, discarding the previous session's queued intents,
     * dedup history and active ticket.
     */
    @Synchronized
    fun beginSession(newSessionId: Long) {
        sessionId = newSessionId
        connectReadyAccepted = false
        coldStartAccepted = false
        acceptedConfigEvents.clear()
        acceptedForegroundEpochs.clear()
        acceptedBackgroundRuns.clear()
        pending.clear()
        active = null
        activeState = null
    }

    /**
     * Only the session named by the caller can be ended, so a late call for an older session
     * leaves the current one intact.
     */
    @Synchronized
    fun endSession(expectedSessionId: Long) {
        if (sessionId != expectedSessionId) return
        sessionId = 0L
        connectReadyAccepted = false
        coldStartAccepted = false
        acceptedConfigEvents.clear()
        acceptedForegroundEpochs.clear()
        acceptedBackgroundRuns.clear()
        pending.clear()
        active = null
        activeState = null
    }

    @Synchronized
    fun enqueueConnectReady(expectedSessionId: Long): F01Command0502EnqueueResult {
        if (!isCurrentSession(expectedSessionId)) {
            return F01Command0502EnqueueResult.Rejected("stale_session")
        }
        if (connectReadyAccepted) {
            return F01Command0502EnqueueResult.Rejected("connect_ready_already_accepted")
        }
        connectReadyAccepted = true
        // Event id 0 marks origins that have no trigger identifier; tickets carry it unchanged.
        pending.addLast(Intent(origin = F01Command0502Origin.CONNECT_READY, eventId = 0L))
        return F01Command0502EnqueueResult.Accepted
    }

    @Synchronized
    fun enqueueColdStart(expectedSessionId: Long): F01Command0502EnqueueResult {
        if (!isCurrentSession(expectedSessionId)) {
            return F01Command0502EnqueueResult.Rejected("stale_session")
        }
        if (coldStartAccepted) {
            return F01Command0502EnqueueResult.Rejected("cold_start_already_accepted")
        }
        coldStartAccepted = true
        pending.addLast(Intent(origin = F01Command0502Origin.COLD_START, eventId = 0L))
        return F01Command0502EnqueueResult.Accepted
    }

    @Synchronized
    fun enqueueUserConfig(
        expectedSessionId: Long,
        origin: F01Command0502Origin,
        configEventId: Long,
    ): F01Command0502EnqueueResult {
        if (!isCurrentSession(expectedSessionId)) {
            return F01Command0502EnqueueResult.Rejected("stale_session")
        }
        // Only the two user config origins are valid here, and ids must be positive, so the zero
        // used by connect-ready and cold start is never accepted.
        if (origin !in setOf(F01Command0502Origin.USER_GLOBAL_CONFIG, F01Command0502Origin.USER_METRIC_CONFIG) ||
            configEventId <= 0L
        ) {
            return F01Command0502EnqueueResult.Rejected("invalid_config_grant")
        }
        if (!acceptedConfigEvents.add(configEventId)) {
            return F01Command0502EnqueueResult.Rejected("config_event_already_accepted")
        }
        pending.addLast(Intent(origin = origin, eventId = configEventId))
        return F01Command0502EnqueueResult.Accepted
    }

    @Synchronized
    fun enqueueForegroundResume(
        expectedSessionId: Long,
        foregroundEpoch: Long,
    ): F01Command0502EnqueueResult {
        if (!isCurrentSession(expectedSessionId)) {
            return F01Command0502EnqueueResult.Rejected("stale_session")
        }
        if (foregroundEpoch <= 0L) {
            return F01Command0502EnqueueResult.Rejected("invalid_foreground_epoch")
        }
        if (!acceptedForegroundEpochs.add(foregroundEpoch)) {
            return F01Command0502EnqueueResult.Rejected("foreground_epoch_already_accepted")
        }
        pending.addLast(
            Intent(origin = F01Command0502Origin.FOREGROUND_RESUME, eventId = foregroundEpoch)
        )
        return F01Command0502EnqueueResult.Accepted
    }

    @Synchronized
    fun enqueueBackgroundSync(
        expectedSessionId: Long,
        runId: Long,
    ): F01Command0502EnqueueResult {
        if (!isCurrentSession(expectedSessionId)) {
            return F01Command0502EnqueueResult.Rejected("stale_session")
        }
        if (runId <= 0L) {
            return F01Command0502EnqueueResult.Rejected("invalid_background_run")
        }
        if (!acceptedBackgroundRuns.add(runId)) {
            return F01Command0502EnqueueResult.Rejected("background_run_already_accepted")
        }
        pending.addLast(
            Intent(origin = F01Command0502Origin.BACKGROUND_SYNC, eventId = runId)
        )
        return F01Command0502EnqueueResult.Accepted
    }

    @Synchronized
    fun startNext(expectedSessionId: Long): F01Command0502Ticket? {
        // Only one request may be active at a time; while a ticket is in flight or waiting for a
        // retry, queued intents stay queued.
        if (!isCurrentSession(expectedSessionId) || active != null) return null
        val intent = pending.removeFirstOrNull() ?: return null
        // Every started intent begins at attempt 1 with a newly numbered request id.
        val ticket = newTicket(intent = intent, attempt = 1)
        active = ticket
        activeState = ActiveState.IN_FLIGHT
        return ticket
    }

    @Synchronized
    fun markFailure(expectedSessionId: Long, requestId: Long): F01Command0502FailureResult {
        val ticket = active ?: return F01Command0502FailureResult.Ignored
        // The failure is ignored and no state changes if the session is stale, the request id is
        // not the active ticket's, or a failure was already reported for this attempt (state
        // WAITING_RETRY).
        if (!isCurrentSession(expectedSessionId) ||
            ticket.requestId != requestId ||
            activeState != ActiveState.IN_FLIGHT
        ) {
            return F01Command0502FailureResult.Ignored
        }

        val maxAttempts = maxAttemptsFor(ticket.origin)
        // Example: a COLD_START ticket has a maximum of 1, so attempt 1 is exhausted and the slot
        // is freed. A USER_GLOBAL_CONFIG ticket at attempt 1 gets RetryAllowed and stays active
        // until startRetry; at attempt 2 it is exhausted.
        return if (ticket.attempt < maxAttempts) {
            activeState = ActiveState.WAITING_RETRY
            F01Command0502FailureResult.RetryAllowed(ticket)
        } else {
            active = null
            activeState = null
            F01Command0502FailureResult.Exhausted(ticket)
        }
    }

    @Synchronized
    fun startRetry(
        expectedSessionId: Long,
        previousRequestId: Long,
    ): F01Command0502Ticket? {
        val ticket = active ?: return null
        // A retry is issued only after a RetryAllowed for the same request id; the attempt check
        // repeats markFailure's bound, so no ticket exceeds its maximum.
        if (!isCurrentSession(expectedSessionId) ||
            ticket.requestId != previousRequestId ||
            activeState != ActiveState.WAITING_RETRY ||
            ticket.attempt >= maxAttemptsFor(ticket.origin)
        ) {
            return null
        }
        // The retry keeps the origin and event id but gets a new request id, so results reported
        // for the failed attempt no longer match.
        val retry = newTicket(
            intent = Intent(origin = ticket.origin, eventId = ticket.eventId),
            attempt = ticket.attempt + 1,
        )
        active = retry
        activeState = ActiveState.IN_FLIGHT
        return retry
    }

    @Synchronized
    fun markResponseObserved(expectedSessionId: Long): F01Command0502Ticket? {
        val ticket = active ?: return null
        if (!isCurrentSession(expectedSessionId)) return null
        // Returns the active ticket without clearing it. Setting IN_FLIGHT also moves a
        // WAITING_RETRY ticket back, so startRetry will then refuse it and markFailure will accept
        // it again.
        activeState = ActiveState.IN_FLIGHT
        return ticket
    }

    @Synchronized
    fun markActiveSuccess(expectedSessionId: Long): F01Command0502Ticket? {
        // Completes whatever ticket is active without checking a request id, and frees the slot
        // for startNext.
        if (!isCurrentSession(expectedSessionId)) return null
        val ticket = active ?: return null
        active = null
        activeState = null
        return ticket
    }

    @Synchronized
    fun activeTicket(expectedSessionId: Long): F01Command0502Ticket? =
        active?.takeIf { isCurrentSession(expectedSessionId) }

    /**
     * Reports 0 for a stale session, even if intents are queued.
     */
    @Synchronized
    fun pendingCount(expectedSessionId: Long): Int =
        if (isCurrentSession(expectedSessionId)) pending.size else 0

    private fun isCurrentSession(expectedSessionId: Long): Boolean =
        expectedSessionId > 0 && sessionId == expectedSessionId

    private fun newTicket(intent: Intent, attempt: Int): F01Command0502Ticket {
        // The id is incremented before use, so the first request id issued in the gate's lifetime
        // is 1.
        nextRequestId += 1L
        return F01Command0502Ticket(
            sessionId = sessionId,
            requestId = nextRequestId,
            origin = intent.origin,
            eventId = intent.eventId,
            attempt = attempt,
        )
    }

    // Light refreshes get a single attempt; user config requests may be retried.
    private fun maxAttemptsFor(origin: F01Command0502Origin): Int =
        if (origin in LIGHT_REFRESH_ORIGINS) 1 else MAX_ATTEMPTS

    /**
     * Returns null on an empty deque instead of throwing, as java.util.ArrayDeque.removeFirst
     * does.
     */
    private fun ArrayDeque<Intent>.removeFirstOrNull(): Intent? =
        if (isEmpty()) null else removeFirst()

    private companion object {
        // Applies to every origin outside LIGHT_REFRESH_ORIGINS: CONNECT_READY and both user
        // config origins get two attempts, and the rest get one.
        const val MAX_ATTEMPTS = 2
        val LIGHT_REFRESH_ORIGINS = setOf(
            F01Command0502Origin.COLD_START,
            F01Command0502Origin.FOREGROUND_RESUME,
            F01Command0502Origin.BACKGROUND_SYNC,
        )
    }
}
