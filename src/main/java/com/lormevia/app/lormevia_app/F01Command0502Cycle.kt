/*
 * Tracks at most one in-flight 0502 request per GATT session as an immutable Snapshot that is
 * replaced under a lock. A cycle runs begin, then optionally prepareRetry with a new request id,
 * confirmDelivery and markHealthResponse while the request is live, then claimFinish,
 * recordCompletion and close. Every mutator except reset returns null or false unless the session
 * and request ids match the active pair, so callbacks for a superseded request change nothing.
 * Readers use snapshot without locking because the field is volatile and each Snapshot is never
 * modified.
 */
package com.lormevia.app.lormevia_app

class F01Command0502Cycle {
    data class Snapshot(
        val activeSessionId: Long = 0L,
        val activeRequestId: Long = 0L,
        val deliveryConfirmed: Boolean = false,
        val sawHealthResponse: Boolean = false,
        val finishing: Boolean = false,
        val completedSessionId: Long = 0L,
        val completedWithHealthResponse: Boolean = false,
    ) {
        /**
         * Both ids must be positive; zero in either means idle, which is how close frees the
         * cycle.
         */
        val active: Boolean
            get() =
                activeSessionId > 0L &&
                    activeRequestId > 0L

        fun matches(sessionId: Long, requestId: Long): Boolean =
            active &&
                activeSessionId == sessionId &&
                activeRequestId == requestId
    }

    /**
     * Only synchronized methods assign this field; volatile lets snapshot() see the latest object
     * without taking the lock.
     */
    @Volatile
    private var state = Snapshot()

    fun snapshot(): Snapshot = state

    @Synchronized
    fun begin(sessionId: Long, requestId: Long): Snapshot? {
        // Refuses non-positive ids and a second begin while a request is active; the completed
        // fields carry over from the previous cycle through copy.
        if (
            sessionId <= 0L ||
            requestId <= 0L ||
            state.active
        ) {
            return null
        }
        state = state.copy(
            activeSessionId = sessionId,
            activeRequestId = requestId,
            deliveryConfirmed = true,
            sawHealthResponse = false,
            finishing = false,
        )
        return state
    }

    @Synchronized
    fun prepareRetry(
        sessionId: Long,
        failedRequestId: Long,
        retryRequestId: Long,
    ): Snapshot? {
        // Example: with active pair (7, 3), a retry id 4 moves the cycle to (7, 4), while retry id
        // 3, a failed id of 2, or any call after claimFinish gets null.
        if (
            !state.matches(sessionId, failedRequestId) ||
            state.finishing ||
            retryRequestId <= 0L ||
            retryRequestId == failedRequestId
        ) {
            return null
        }
        state = state.copy(
            activeRequestId = retryRequestId,
            deliveryConfirmed = false,
            sawHealthResponse = false,
        )
        return state
    }

    @Synchronized
    fun confirmDelivery(sessionId: Long, requestId: Long): Snapshot? {
        // Only the first confirmation per request id produces a snapshot; repeats return null.
        if (
            !state.matches(sessionId, requestId) ||
            state.finishing ||
            state.deliveryConfirmed
        ) {
            return null
        }
        state = state.copy(deliveryConfirmed = true)
        return state
    }

    @Synchronized
    fun markHealthResponse(
        sessionId: Long,
        requestId: Long,
    ): Snapshot? {
        if (!state.matches(sessionId, requestId) || state.finishing) {
            return null
        }
        // Unlike confirmDelivery, a repeated health response is not rejected and returns the
        // unchanged state.
        if (state.sawHealthResponse) return state
        // A health response also counts as delivery.
        state = state.copy(
            deliveryConfirmed = true,
            sawHealthResponse = true,
        )
        return state
    }

    @Synchronized
    fun claimFinish(sessionId: Long, requestId: Long): Snapshot? {
        // Only one caller can move finishing from false to true; after that prepareRetry,
        // confirmDelivery and markHealthResponse all return null.
        if (!state.matches(sessionId, requestId) || state.finishing) {
            return null
        }
        state = state.copy(finishing = true)
        return state
    }

    @Synchronized
    fun recordCompletion(sessionId: Long, requestId: Long): Snapshot? {
        // Copies the health-response flag into the completed fields, which survive close and the
        // next begin.
        if (!state.matches(sessionId, requestId) || !state.finishing) return null
        state = state.copy(
            completedSessionId = sessionId,
            completedWithHealthResponse = state.sawHealthResponse,
        )
        return state
    }

    @Synchronized
    fun close(sessionId: Long, requestId: Long): Boolean {
        // Works only after claimFinish; clears the active ids and per-request flags but keeps
        // completedSessionId and completedWithHealthResponse.
        if (!state.matches(sessionId, requestId) || !state.finishing) {
            return false
        }
        state = state.copy(
            activeSessionId = 0L,
            activeRequestId = 0L,
            deliveryConfirmed = false,
            sawHealthResponse = false,
            finishing = false,
        )
        return true
    }

    @Synchronized
    fun reset() {
        // Unlike close, this ignores ids and finishing and also wipes the completed fields.
        state = Snapshot()
    }
}
