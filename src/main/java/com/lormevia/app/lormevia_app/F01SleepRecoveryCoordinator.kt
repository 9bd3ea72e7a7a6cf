/*
 * Runs an automatic sleep-data recovery flow: a 0403 query first and, when the session state asks
 * for it, a 0405 regenerate request, with all waiting done through timers from the Environment.
 * startAfter0502 checks readiness, 0502 completion and the recovery policy, then either defers
 * itself until the time plan allows or hands off to the caller's local check. request0403 and
 * request0405 start single-flight sends whose timer callbacks re-check every condition, reschedule
 * while busy or gap- or throttle-limited, and on success arm a timeout that leads to retry or
 * give-up. Progress flags live in the shared F01SleepRecoverySession, while the timer handles and
 * a generation counter are guarded by timerLock so that cancelTimers makes every queued callback a
 * no-op.
 */
package com.lormevia.app.lormevia_app

/**
 * All durations are milliseconds; init rejects a non-positive timeout or idle poll and negative
 * retry delay, retry count or throttle, so a retry delay, retry count or throttle of zero is
 * allowed.
 */
internal class F01SleepRecoveryCoordinator(
    private val state: F01SleepRecoverySession,
    private val response0403TimeoutMs: Long,
    private val result0405TimeoutMs: Long,
    private val idlePollMs: Long,
    private val retryDelayMs: Long,
    private val maxRetries: Int,
    private val throttle0405Ms: Long,
    private val environment: Environment,
) {
    /**
     * Host hooks for device state, the clock, sending and timer scheduling; every send decision
     * goes through these rather than reading state directly.
     */
    internal interface Environment {
        fun trace(message: String)
        fun currentSession(): Long
        fun hasValidTodaySleep(): Boolean
        fun isInitialSyncFinished(): Boolean
        fun isReady(): Boolean
        fun completed0502WithHealth(session: Long): Boolean
        /**
         * The returned plan's delayMs is read only when shouldSendNow is false, as the wait before
         * trying again.
         */
        fun queryTimePlan(nowMs: Long): TimePlan
        fun currentTimeMs(): Long
        fun busyReason(): String?
        fun remaining0403GapMs(nowMs: Long): Long
        fun isAppInteractive(): Boolean
        /**
         * A false result means the write could not be queued and is handled at once as a failed
         * attempt rather than left to the response timeout.
         */
        fun send0403(): Boolean
        fun send0405(): Boolean
        fun checkLocalSleepBefore0405(reason: String)
        /**
         * Each handle returned here is stored in one of the timer fields so it can be replaced or
         * cancelled.
         */
        fun schedule(delayMs: Long, block: () -> Unit): Cancellation
    }

    internal interface Cancellation {
        fun cancel()
    }

    internal data class TimePlan(
        val shouldSendNow: Boolean,
        val delayMs: Long,
    )

    private val timerLock: Any = Any()
    /**
     * Incremented by cancelTimers; each timer captures the value when scheduled and its callback
     * does nothing once the two differ, which covers callbacks that were already running or could
     * not be cancelled.
     */
    private var generation: Long = 0L
    /**
     * Each slot holds at most one pending timer; scheduling into a slot cancels the previous one
     * first.
     */
    private var eligibilityTimer: Cancellation? = null
    private var queryTimer: Cancellation? = null
    private var response0403Timer: Cancellation? = null
    private var regenerateTimer: Cancellation? = null
    private var result0405Timer: Cancellation? = null

    init {
        require(response0403TimeoutMs > 0L)
        require(result0405TimeoutMs > 0L)
        require(idlePollMs > 0L)
        require(retryDelayMs >= 0L)
        require(maxRetries >= 0)
        require(throttle0405Ms >= 0L)
    }

    /**
     * Returns true when recovery began or was deferred to a recheck, false when it was skipped;
     * when it begins, the caller's local check runs instead of an immediate 0403.
     */
    fun startAfter0502(reason: String, onLocalCheck: (String) -> Unit): Boolean {
        if (!environment.isReady()) {
            environment.trace("sleep_auto_recovery_skip reason=$reason not_ready")
            return false
        }
        val session = environment.currentSession()
        if (!environment.completed0502WithHealth(session)) {
            environment.trace(
                "sleep_auto_recovery_skip reason=$reason session=$session gate=0502_not_completed_with_health_response",
            )
            return false
        }
        val snapshot = state.snapshot()
        // 会话号无效或本会话已检查过时，视为已尝试过自动恢复
        val startedInSession = session <= 0L || snapshot.checkedGattSession == session
        val initialSyncFinished = environment.isInitialSyncFinished()
        val validToday = environment.hasValidTodaySleep()
        val plan = environment.queryTimePlan(environment.currentTimeMs())
        if (!F01SleepRecoveryPolicy.shouldStartSleepRecoveryAfter0502(
                syncFinished = initialSyncFinished,
                afterSixAm = plan.shouldSendNow,
                receivedValidSleepForToday = validToday,
                attemptedInCurrentGattSession = startedInSession,
            )
        ) {
            // Deferral is chosen only when the time plan is the sole blocker, e.g. sync finished,
            // no valid sleep today and no attempt this session, but shouldSendNow false with
            // delayMs 3600000 schedules a recheck in one hour and returns true.
            if (initialSyncFinished && !validToday && !startedInSession && !plan.shouldSendNow) {
                scheduleEligibilityRecheck(session, reason, plan.delayMs, onLocalCheck)
                environment.trace(
                    "sleep_0405_defer_until_6 reason=$reason delayMs=${plan.delayMs} session=$session",
                )
                return true
            }
            environment.trace(
                "sleep_auto_recovery_skip reason=$reason session=$session syncFinished=$initialSyncFinished " +
                    "validToday=$validToday attempted=$startedInSession afterSix=${plan.shouldSendNow}",
            )
            return false
        }
        // A false result is treated as recovery already started for this session, so a second call
        // cannot run the local check twice.
        if (!state.beginAutomaticRecovery(session)) {
            environment.trace("sleep_auto_recovery_skip reason=$reason session=$session state=already_started")
            return false
        }
        // Recovery has begun now, so any deferred recheck from an earlier call must not re-enter
        // later.
        cancelEligibilityTimer()
        environment.trace("sleep_auto_recovery_begin reason=$reason session=$session next=local_check_then_0403")
        onLocalCheck(reason)
        return true
    }

    /**
     * Returns true when a send was scheduled or one is already queued or in flight, and false when
     * the app, device or pending state rules it out.
     */
    fun request0403(reason: String): Boolean {
        if (!environment.isAppInteractive()) {
            environment.trace("sleep_send_0403_skip reason=$reason app_not_interactive")
            return false
        }
        if (!environment.isReady()) {
            environment.trace("sleep_send_0403_skip reason=$reason not_ready")
            return false
        }
        val s = state.snapshot()
        if (environment.hasValidTodaySleep() || !s.need0403) {
            environment.trace("sleep_send_0403_skip reason=$reason recovery_not_pending")
            return false
        }
        if (s.query0403Issued || s.query0403Scheduled) {
            environment.trace("sleep_send_0403_accept reason=$reason singleflight=true")
            return true
        }
        state.ensureNeed0403()
        val plan = environment.queryTimePlan(environment.currentTimeMs())
        // The delay is zero when the plan allows sending now, otherwise the plan's delay; the
        // timer callback checks the plan again anyway.
        schedule0403(reason, if (plan.shouldSendNow) 0L else plan.delayMs)
        return true
    }

    /**
     * Only stops the response timeout; the session flags are left for other code, and retry0403
     * calls this too so a stale timeout cannot add a second retry.
     */
    fun on0403Response() {
        synchronized(timerLock) {
            response0403Timer?.cancel()
            response0403Timer = null
        }
    }

    /**
     * The result timeout is cancelled before the state check so it cannot fire after the empty
     * response, even when nothing is pending.
     */
    fun on0405EmptyResponse() {
        synchronized(timerLock) {
            result0405Timer?.cancel()
            result0405Timer = null
        }
        val snapshot = state.snapshot()
        if (!snapshot.regenerate0405InFlight && !snapshot.need0405) {
            return
        }
        // 设备返回 1402 空帧：当前 0405 已处理，按无数据结束。
        state.giveUp0405("device_empty_1402")
        environment.trace("sleep_regenerate_result_empty cmd=1402 action=finish_no_data")
    }

    /**
     * Reached from the response timeout and from a failed enqueue; it either schedules another
     * attempt or ends 0403 waiting in one of three ways.
     */
    fun retry0403(reason: String) {
        on0403Response()
        val snapshot = state.snapshot()
        if (!snapshot.need0403 || environment.hasValidTodaySleep()) {
            return
        }
        // Once retries are exhausted, a failed enqueue ends everything, otherwise on0403NoData
        // decides between moving on to 0405 and giving up.
        if (!F01SleepRecoveryPolicy.canRetry(snapshot.query0403Retries, maxRetries)) {
            // 重试耗尽后，客户端写入失败直接收口，不再等待 01 04 响应。
            if (reason.startsWith("enqueue_failed_")) {
                state.clearPending("client_0403_enqueue_failed")
                environment.trace("sleep_0403_client_failure reason=$reason action=finish")
                return
            }
            // 收口 0403 等待态，随后推进 0405 前的本地检查。
            if (state.on0403NoData()) {
                environment.trace(
                    "sleep_0403_no_response_advance_0405 reason=$reason retries=${snapshot.query0403Retries}",
                )
                environment.checkLocalSleepBefore0405("0403_no_response_$reason")
                return
            }
            environment.trace("sleep_0403_need_give_up reason=$reason retries=${snapshot.query0403Retries}")
            state.giveUp0403()
            return
        }
        // record0403Retry returns the attempt number, which is appended to the reason, e.g.
        // "response_timeout_x" becomes "response_timeout_x_retry1".
        val attempt = state.record0403Retry()
        environment.trace("sleep_0403_need_retry reason=$reason retry=$attempt")
        schedule0403("${reason}_retry$attempt", retryDelayMs)
    }

    /**
     * Unlike request0403, this also needs 0502 completed with a health response in the current
     * session and does not consult the time plan before scheduling.
     */
    fun request0405(reason: String): Boolean {
        if (!environment.isAppInteractive()) {
            environment.trace("sleep_send_0405_skip reason=$reason app_not_interactive")
            return false
        }
        if (!environment.isReady()) {
            environment.trace("sleep_send_0405_skip reason=$reason not_ready")
            return false
        }
        val session = environment.currentSession()
        if (!environment.completed0502WithHealth(session)) {
            environment.trace(
                "sleep_send_0405_skip reason=$reason gate=0502_not_completed_with_health_response session=$session",
            )
            return false
        }
        val s = state.snapshot()
        if (environment.hasValidTodaySleep() || !s.need0405) {
            environment.trace("sleep_send_0405_skip reason=$reason recovery_not_pending")
            return false
        }
        if (s.regenerate0405Scheduled || s.regenerate0405InFlight) {
            environment.trace("sleep_send_0405_accept reason=$reason singleflight=true")
            return true
        }
        schedule0405(reason, delayMs = 0L)
        return true
    }

    /**
     * Each clear or reset cancels timers first, bumping the generation, so callbacks already
     * queued cannot act on the state changed next.
     */
    fun clearAfterPersistedQuery(reason: String) {
        cancelTimers(reason)
        state.clearAfterPersistedQuery()
    }

    fun clearPending(reason: String) {
        cancelTimers(reason)
        state.clearPending(reason)
    }

    fun resetAll(reason: String) {
        cancelTimers(reason)
        state.resetAll()
    }

    fun resetForHistoryCycle(reason: String) {
        cancelTimers(reason)
        state.resetForHistoryCycle()
    }

    /**
     * The lock covers both steps so no timer's locked send section can run between cancelling and
     * pausing; synchronized is reentrant, so the nested lock in cancelTimers does not deadlock.
     */
    fun pauseForBackground(
        canceled0403: Boolean,
        canceled0405: Boolean,
    ) {
        synchronized(timerLock) {
            cancelTimers("app_not_interactive")
            state.pauseForBackground(canceled0403, canceled0405)
        }
    }

    /**
     * Re-arms at most one timeout, and only for a write already dispatched; 0403 is checked first,
     * so a pending 0403 wins over a 0405 in flight.
     */
    fun resumeDispatchedWrites() {
        val snapshot = state.snapshot()
        if (snapshot.need0403 && snapshot.query0403Issued) {
            arm0403ResponseTimeout("foreground_resume")
        } else if (snapshot.need0405 && snapshot.regenerate0405InFlight) {
            arm0405ResultTimeout("foreground_resume")
        }
    }

    private fun schedule0403(
        reason: String,
        delayMs: Long,
    ) {
        // trySchedule0403 makes scheduling single-flight; the session is captured now so a
        // callback from an older session is skipped when it fires.
        if (!state.trySchedule0403()) {
            environment.trace("sleep_0403_need_schedule_skip reason=$reason already_scheduled")
            return
        }
        val session = environment.currentSession()
        replaceQueryTimer(delayMs) { scheduleGeneration ->
            if (!isCurrent(scheduleGeneration)) return@replaceQueryTimer
            // The scheduled flag is cleared before any reschedule below, otherwise trySchedule0403
            // would reject the reschedule as already scheduled.
            state.clear0403Scheduled()
            if (!environment.isAppInteractive()) {
                environment.trace("sleep_send_0403_skip reason=$reason app_not_interactive")
                return@replaceQueryTimer
            }
            if (session != environment.currentSession()) {
                environment.trace("sleep_send_0403_skip reason=$reason stale_session=true")
                return@replaceQueryTimer
            }
            if (!environment.isReady()) {
                environment.trace("sleep_send_0403_skip reason=$reason not_ready")
                return@replaceQueryTimer
            }
            if (!state.snapshot().need0403 || environment.hasValidTodaySleep()) {
                environment.trace("sleep_send_0403_skip reason=$reason recovery_no_longer_needed")
                return@replaceQueryTimer
            }
            // Timing is rechecked at fire time; a still-early plan reschedules with an "_after_6"
            // suffix on the reason.
            val plan = environment.queryTimePlan(environment.currentTimeMs())
            if (!plan.shouldSendNow) {
                environment.trace("sleep_send_0403_defer reason=$reason delayMs=${plan.delayMs}")
                schedule0403("${reason}_after_6", plan.delayMs)
                return@replaceQueryTimer
            }
            // While the device reports a busy reason, the send is polled again every idlePollMs.
            environment.busyReason()?.let { busy ->
                environment.trace("sleep_send_0403_wait_idle reason=$reason busy=$busy")
                schedule0403(reason, idlePollMs)
                return@replaceQueryTimer
            }
            // A positive remaining gap is waited out exactly, then every check above runs again.
            val waitMs = environment.remaining0403GapMs(environment.currentTimeMs())
            if (waitMs > 0L) {
                environment.trace("sleep_send_0403_wait_gap reason=$reason delayMs=$waitMs")
                schedule0403(reason, waitMs)
                return@replaceQueryTimer
            }
            // The generation and interactivity are checked again under the lock because
            // cancelTimers or pauseForBackground may have run since the earlier checks.
            synchronized(timerLock) {
                if (!isCurrent(scheduleGeneration)) return@replaceQueryTimer
                if (!environment.isAppInteractive()) return@replaceQueryTimer
                val queued = environment.send0403()
                environment.trace("sleep_send_0403 reason=$reason ok=$queued recovery=true")
                if (queued) {
                    state.mark0403Queued()
                    arm0403ResponseTimeout(reason)
                } else {
                    // If the app went non-interactive during the send, the failure is left for the
                    // background pause rather than consuming a retry.
                    if (!environment.isAppInteractive()) return@replaceQueryTimer
                    // 写入失败时立即消耗一次重试或收口，而不是等待响应超时。
                    retry0403("enqueue_failed_$reason")
                }
            }
        }
    }

    /**
     * A negative delay is coerced to zero; the callback re-enters startAfter0502 with an
     * "_after_6" reason, which runs every gate again.
     */
    private fun scheduleEligibilityRecheck(
        session: Long,
        reason: String,
        delayMs: Long,
        onLocalCheck: (String) -> Unit,
    ) {
        synchronized(timerLock) {
            eligibilityTimer?.cancel()
            val scheduleGeneration = generation
            eligibilityTimer = environment.schedule(delayMs.coerceAtLeast(0L)) {
                // A callback from an earlier session, or one made stale by cancelTimers, is
                // dropped.
                if (!isCurrent(scheduleGeneration) || session != environment.currentSession()) return@schedule
                // The slot is cleared before re-entering, since startAfter0502 may defer again and
                // fill it with a new timer.
                synchronized(timerLock) { eligibilityTimer = null }
                startAfter0502("${reason}_after_6", onLocalCheck)
            }
        }
    }

    private fun cancelEligibilityTimer() {
        synchronized(timerLock) {
            eligibilityTimer?.cancel()
            eligibilityTimer = null
        }
    }

    /**
     * The session is captured outside the lock; on firing, the timeout retries only if the same
     * session still has a 0403 issued, still needed and no valid sleep today.
     */
    private fun arm0403ResponseTimeout(reason: String) {
        val session = environment.currentSession()
        synchronized(timerLock) {
            response0403Timer?.cancel()
            val scheduleGeneration = generation
            response0403Timer =
                environment.schedule(response0403TimeoutMs) {
                    if (!isCurrent(scheduleGeneration)) return@schedule
                    val s = state.snapshot()
                    if (session != environment.currentSession() || !s.need0403 || !s.query0403Issued || environment.hasValidTodaySleep()) {
                        return@schedule
                    }
                    environment.trace("sleep_0403_response_timeout reason=$reason session=$session")
                    retry0403("response_timeout_$reason")
                }
        }
    }

    private fun schedule0405(
        reason: String,
        delayMs: Long,
    ) {
        val snapshot = state.snapshot()
        // A reschedule from inside the callback (busy or throttle) finds the scheduled flag
        // already set and reuses it; a fresh call must win trySchedule0405 or is dropped.
        if (!snapshot.regenerate0405Scheduled && !state.trySchedule0405()) {
            environment.trace("sleep_send_0405_skip reason=$reason state=not_pending_or_singleflight")
            return
        }
        val session = environment.currentSession()
        replaceRegenerateTimer(delayMs) { scheduleGeneration ->
            if (!isCurrent(scheduleGeneration)) return@replaceRegenerateTimer
            if (!environment.isAppInteractive()) {
                // The 0405 scheduled flag stays set through busy and throttle reschedules and is
                // cleared only on a skip or a failed send.
                state.clear0405Scheduled()
                environment.trace("sleep_send_0405_skip reason=$reason app_not_interactive")
                return@replaceRegenerateTimer
            }
            val s = state.snapshot()
            val stillValid =
                session == environment.currentSession() &&
                    environment.completed0502WithHealth(session) &&
                    environment.isReady() &&
                    !environment.hasValidTodaySleep() &&
                    s.need0405
            if (!stillValid) {
                state.clear0405Scheduled()
                environment.trace("sleep_send_0405_skip reason=$reason stale_session=true")
                return@replaceRegenerateTimer
            }
            environment.busyReason()?.let { busy ->
                environment.trace("sleep_send_0405_wait_idle reason=$reason busy=$busy")
                schedule0405(reason, idlePollMs)
                return@replaceRegenerateTimer
            }
            val now = environment.currentTimeMs()
            // Example: throttle 10000 and last queue 4000 ms ago gives a 6000 ms wait; last queue
            // 12000 ms ago gives -2000, coerced to zero, so it sends now.
            val throttleWait =
                (throttle0405Ms - (now - s.last0405QueuedAtMs))
                    .coerceAtLeast(0L)
            if (throttleWait > 0L) {
                environment.trace("sleep_send_0405_wait_throttle reason=$reason delayMs=$throttleWait")
                schedule0405(reason, throttleWait)
                return@replaceRegenerateTimer
            }
            synchronized(timerLock) {
                if (!isCurrent(scheduleGeneration)) return@replaceRegenerateTimer
                if (!environment.isAppInteractive()) return@replaceRegenerateTimer
                val queued = environment.send0405()
                environment.trace("sleep_send_0405 reason=$reason regenerate=true ok=$queued")
                if (queued) {
                    // The queue time recorded here is what the throttle above measures from on the
                    // next attempt.
                    state.mark0405Queued(now)
                    arm0405ResultTimeout(reason)
                } else {
                    state.clear0405Scheduled()
                    if (!environment.isAppInteractive()) return@replaceRegenerateTimer
                    // clearThrottle false marks this as an enqueue failure, so an exhausted retry
                    // count gives up inside retryOrGiveUp0405.
                    retryOrGiveUp0405(reason, clearThrottle = false)
                }
            }
        }
    }

    /**
     * The result timeout acts only if the same session is ready, a 0405 is still in flight and
     * needed, and no valid sleep has arrived.
     */
    private fun arm0405ResultTimeout(reason: String) {
        val session = environment.currentSession()
        synchronized(timerLock) {
            result0405Timer?.cancel()
            val scheduleGeneration = generation
            result0405Timer =
                environment.schedule(result0405TimeoutMs) {
                    if (!isCurrent(scheduleGeneration)) return@schedule
                    val s = state.snapshot()
                    if (session != environment.currentSession() || !environment.isReady() || !s.regenerate0405InFlight || !s.need0405 || environment.hasValidTodaySleep()) {
                        return@schedule
                    }
                    // The attempt is marked timed out before deciding on a retry, so the retry
                    // path starts from a non-in-flight state.
                    state.mark0405TimedOut()
                    if (!retryOrGiveUp0405(reason, clearThrottle = true)) {
                        // 重试耗尽仍未收到 1402 时，以未确认状态结束。
                        state.giveUp0405("unconfirmed_1402_timeout")
                        environment.trace("sleep_0405_result_timeout reason=$reason retries_exhausted=true action=finish_unconfirmed")
                    }
                }
        }
    }

    /**
     * Returns true when a retry was scheduled; clearThrottle is passed to record0405Retry and also
     * picks who gives up: this method on enqueue failure, the caller on timeout.
     */
    private fun retryOrGiveUp0405(
        reason: String,
        clearThrottle: Boolean,
    ): Boolean {
        val snapshot = state.snapshot()
        if (F01SleepRecoveryPolicy.resultTimeoutAction(snapshot.regenerate0405Retries, maxRetries) ==
            F01Sleep0405TimeoutAction.RETRY_0405
        ) {
            val retry = state.record0405Retry(clearThrottle)
            environment.trace("sleep_0405_retry reason=$reason retry=$retry")
            schedule0405("${reason}_retry$retry", retryDelayMs)
            return true
        }
        if (!clearThrottle) {
            state.giveUp0405("client_0405_enqueue_failed")
            environment.trace("sleep_send_0405_give_up reason=$reason retries=${snapshot.regenerate0405Retries}")
        }
        return false
    }

    /**
     * Both replace helpers read the generation and store the new handle under the lock, so a
     * cancelTimers running at the same time either cancels this timer or leaves it with a stale
     * token.
     */
    private fun replaceQueryTimer(
        delayMs: Long,
        block: (Long) -> Unit,
    ) {
        synchronized(timerLock) {
            queryTimer?.cancel()
            val scheduleGeneration = generation
            queryTimer = environment.schedule(delayMs.coerceAtLeast(0L)) { block(scheduleGeneration) }
        }
    }

    private fun replaceRegenerateTimer(
        delayMs: Long,
        block: (Long) -> Unit,
    ) {
        synchronized(timerLock) {
            regenerateTimer?.cancel()
            val scheduleGeneration = generation
            regenerateTimer = environment.schedule(delayMs.coerceAtLeast(0L)) { block(scheduleGeneration) }
        }
    }

    /**
     * The lock makes the read consistent with the increment in cancelTimers from another thread.
     */
    private fun isCurrent(token: Long): Boolean = synchronized(timerLock) { generation == token }

    /**
     * The generation is bumped before cancelling so a callback that is already running or not
     * cancellable still fails its isCurrent check; the trace runs after the lock is released.
     */
    private fun cancelTimers(reason: String) {
        synchronized(timerLock) {
            generation += 1L
            eligibilityTimer?.cancel()
            queryTimer?.cancel()
            response0403Timer?.cancel()
            regenerateTimer?.cancel()
            result0405Timer?.cancel()
            eligibilityTimer = null
            queryTimer = null
            response0403Timer = null
            regenerateTimer = null
            result0405Timer = null
        }
        environment.trace("sleep_recovery_timers_cancel reason=$reason")
    }
}
