/*
 * Runs the operation inline when already on the main lane. Otherwise it wraps the operation in a
 * FutureTask, posts it through Environment, and blocks for at most timeoutMs. Environment supplies
 * the lane check, the posting and the tracing, so each outcome is written through trace.
 */
package com.lormevia.app.lormevia_app

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs short main-lane operations without making the calling thread wait
 * forever; on rejection, timeout or failure the fallback is returned.
 */
class F01MainLaneCallDispatcher(
    private val environment: Environment,
) {
    interface Environment {
        fun isOnMainLane(): Boolean
        fun post(block: () -> Unit): Boolean
        fun trace(message: String)
    }

    fun <T> call(
        tag: String,
        timeoutMs: Long,
        fallback: T,
        operation: () -> T,
    ): T {
        // Running inline avoids posting to the lane this thread already occupies and then blocking
        // on it, which could only end by timeout.
        if (environment.isOnMainLane()) {
            return runCatching(operation).getOrElse { error ->
                traceFailure(tag, error)
                fallback
            }
        }
        val task = FutureTask<T> { operation() }
        if (!environment.post { task.run() }) {
            environment.trace("main_lane_call_rejected tag=$tag")
            return fallback
        }
        return try {
            // A zero or negative timeout becomes a 1 ms wait rather than a zero or negative one.
            task.get(timeoutMs.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        } catch (interrupted: InterruptedException) {
            // cancel(false) stops a task that has not started yet, but it does not interrupt one
            // that is already running. Any late result is discarded.
            task.cancel(false)
            // Restores the interrupt flag that get cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt()
            environment.trace("main_lane_call_interrupted tag=$tag")
            fallback
        } catch (timeout: TimeoutException) {
            task.cancel(false)
            environment.trace("main_lane_call_timeout tag=$tag waitMs=$timeoutMs")
            fallback
        } catch (error: Throwable) {
            task.cancel(false)
            traceFailure(tag, error)
            fallback
        }
    }

    private fun traceFailure(
        tag: String,
        failure: Throwable,
    ) {
        // An operation's exception reaches the catch wrapped in an ExecutionException, so its
        // cause is the one that gets reported.
        val root = failure.cause ?: failure
        environment.trace("main_lane_call_failed tag=$tag type=${root::class.java.simpleName} message=${root.message.orEmpty()}")
    }
}
