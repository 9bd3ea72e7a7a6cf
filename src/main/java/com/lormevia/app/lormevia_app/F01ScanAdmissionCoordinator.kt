/*
 * Admits one scan-start request at a time and holds back the real scan while the connection owns
 * the radio lane. request swaps in a token-stamped pending entry, fails any entry it displaces,
 * and schedules attempt. attempt re-checks the lane every 200 ms or less until the deadline, then
 * starts the scan or times out. Supersede, cancel and complete each remove the pending entry under
 * the object's lock before calling its completion, and only the path that removed it calls it.
 */
package com.lormevia.app.lormevia_app

import java.util.concurrent.atomic.AtomicLong

/**
 * Coordinates F-01 real-scan start admission with BLE connection lifecycle ownership.
 */
internal class F01ScanAdmissionCoordinator(
    private val environment: Environment
) {
    /**
     * Injected hooks for the clock, scheduling, lane state, the real scan start and tracing.
     */
    interface Environment {
        fun nowMs(): Long
        fun postDelayed(delayMs: Long, block: () -> Unit)
        fun connectionOwnsRadioLane(): Boolean
        fun startScan(timeoutMs: Long): StartResult
        fun trace(message: String)
    }

    data class StartResult(
        val ok: Boolean,
        val reason: String = "",
        val sessionId: Long = 0L
    )

    private data class PendingRequest(
        val token: Long,
        val scanTimeoutMs: Long,
        val requestedAtMs: Long,
        val deadlineMs: Long,
        val completion: (StartResult) -> Unit
    ) {
        /**
         * Counts lane-busy checks for tracing; it is only read for traces and for the first-wait
         * trace.
         */
        var waitChecks: Int = 0
    }

    private val requestSequence = AtomicLong(0L)
    private var pending: PendingRequest? = null

    fun request(
        scanTimeoutMs: Long,
        admissionTimeoutMs: Long = DEFAULT_ADMISSION_TIMEOUT_MS,
        completion: (StartResult) -> Unit
    ) {
        // The token ties scheduled attempts to this request, so later requests make those attempts
        // stale.
        val token = requestSequence.incrementAndGet()
        val now = environment.nowMs()
        val request = PendingRequest(
            token = token,
            scanTimeoutMs = scanTimeoutMs,
            requestedAtMs = now,
            deadlineMs = now + admissionTimeoutMs.coerceAtLeast(0L),
            completion = completion
        )
        // The swap happens under the lock, and the displaced request is returned so its completion
        // runs outside it.
        val replaced = synchronized(this) {
            pending.also { pending = request }
        }
        replaced?.let {
            environment.trace(
                "scan_admission_cancel token=${it.token} reason=superseded " +
                    "waitMs=${now - it.requestedAtMs} checks=${it.waitChecks}"
            )
            it.completion(
                StartResult(
                    ok = false,
                    reason = "扫描请求已被新的请求替代"
                )
            )
        }
        environment.trace(
            "scan_admission_request token=$token scanTimeoutMs=$scanTimeoutMs " +
                "admissionTimeoutMs=$admissionTimeoutMs"
        )
        // The first check is scheduled through the environment with zero delay rather than run
        // inline.
        environment.postDelayed(0L) { attempt(token) }
    }

    fun cancel(reason: String) {
        requestSequence.incrementAndGet()
        val request = synchronized(this) {
            pending.also { pending = null }
        } ?: return
        environment.trace(
            "scan_admission_cancel token=${request.token} reason=$reason " +
                "waitMs=${environment.nowMs() - request.requestedAtMs} checks=${request.waitChecks}"
        )
        request.completion(
            StartResult(
                ok = false,
                reason = "扫描请求已取消，请重试"
            )
        )
    }

    private fun attempt(token: Long) {
        // Stale attempts return quietly once their request has been replaced, cancelled or
        // completed.
        val request = synchronized(this) {
            pending?.takeIf { it.token == token }
        } ?: return
        val now = environment.nowMs()
        if (environment.connectionOwnsRadioLane()) {
            request.waitChecks += 1
            // The deadline is checked only while the lane is busy. A free lane starts the scan
            // even after the deadline.
            if (now >= request.deadlineMs) {
                complete(
                    request = request,
                    result = StartResult(
                        ok = false,
                        reason = "连接正在占用蓝牙资源，请稍后再扫描"
                    ),
                    outcome = "timeout"
                )
                return
            }
            val remainingMs = request.deadlineMs - now
            // For example, 5000 ms remaining waits 200 ms and 150 ms remaining waits 150 ms. The
            // floor of 1 avoids a zero delay.
            val waitMs = minOf(RETRY_INTERVAL_MS, remainingMs.coerceAtLeast(1L))
            if (request.waitChecks == 1) {
                environment.trace(
                    "scan_admission_wait token=$token remainingMs=$remainingMs retryMs=$waitMs"
                )
            }
            environment.postDelayed(waitMs) { attempt(token) }
            return
        }
        // startScan runs outside the lock, so a cancel can land while it runs.
        val result = environment.startScan(request.scanTimeoutMs)
        complete(
            request = request,
            result = result,
            outcome = if (result.ok) "started" else "start_failed"
        )
    }

    private fun complete(
        request: PendingRequest,
        result: StartResult,
        outcome: String
    ) {
        val consumed = synchronized(this) {
            // If the request was cancelled or superseded meanwhile, that path already called
            // completion, so this result is dropped.
            if (pending?.token != request.token) {
                false
            } else {
                pending = null
                true
            }
        }
        if (!consumed) return
        environment.trace(
            "scan_admission_complete token=${request.token} outcome=$outcome " +
                "session=${result.sessionId} reason=${result.reason} " +
                "waitMs=${environment.nowMs() - request.requestedAtMs} checks=${request.waitChecks}"
        )
        request.completion(result)
    }

    private companion object {
        const val DEFAULT_ADMISSION_TIMEOUT_MS = 10_000L
        const val RETRY_INTERVAL_MS = 200L
    }
}
