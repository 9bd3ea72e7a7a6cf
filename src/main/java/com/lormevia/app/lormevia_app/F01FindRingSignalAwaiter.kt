/*
 * Callers call begin, then await the admission, and whoever sends the signal reports the reading
 * through complete or gives up through cancel. Both of these count the latch down, waking every
 * caller on that request at once, but only complete stores an RSSI for them to read. Each await
 * ends in release, which lowers the waiter count and frees the active slot once a value exists or
 * no caller is left waiting.
 */
package com.lormevia.app.lormevia_app

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Shares one pending ring-signal request across overlapping callers; only the first caller
 * is told to send it.
 */
internal class F01FindRingSignalAwaiter {
    data class Request(
        val id: Long,
        val completion: CountDownLatch = CountDownLatch(1),
        @Volatile var rssi: Int? = null,
        var waiterCount: Int = 1
    )

    data class Admission(
        internal val request: Request,
        val shouldSend: Boolean
    )

    private val requestSequence = AtomicLong(0)
    private var activeRequest: Request? = null

    @Synchronized
    fun begin(): Admission {
        activeRequest?.let { request ->
            request.waiterCount += 1
            return Admission(request, shouldSend = false)
        }
        val request = Request(requestSequence.incrementAndGet())
        activeRequest = request
        return Admission(request, shouldSend = true)
    }

    @Synchronized
    fun complete(rssi: Int): Boolean {
        // Returns false when no request is open, for example after a cancel or after release freed
        // the slot.
        val request = activeRequest ?: return false
        activeRequest = null
        request.rssi = rssi
        request.completion.countDown()
        return true
    }

    fun cancel(admission: Admission) {
        synchronized(this) {
            if (activeRequest === admission.request) activeRequest = null
        }
        // Counted down outside the lock; waiters then read a null RSSI.
        admission.request.completion.countDown()
    }

    fun await(admission: Admission, timeoutMs: Long): Int? {
        try {
            // A timeout or interruption still falls through to release, which returns null unless
            // complete ran first.
            admission.request.completion.await(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return release(admission.request)
    }

    @Synchronized
    private fun release(request: Request): Int? {
        request.waiterCount = (request.waiterCount - 1).coerceAtLeast(0)
        // Free the active slot once a result is published or the last waiter has left.
        if (activeRequest === request && (request.rssi != null || request.waiterCount == 0)) {
            activeRequest = null
        }
        return request.rssi
    }
}
