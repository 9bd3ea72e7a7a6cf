/*
 * Records when the current GATT session last received a valid 0502 response, in elapsed-time
 * milliseconds, and answers whether that response is younger than validityMs. beginSession
 * switches to a new session with no response recorded, markValidResponse and invalidate act only
 * on that session, and isFresh reads the volatile snapshot without locking.
 */
package com.lormevia.app.lormevia_app

class F01Command0502Freshness(
    private val validityMs: Long,
) {
    data class Snapshot(
        val sessionId: Long,
        val validResponseAtElapsedMs: Long,
    ) {
        /**
         * Zero means no response is recorded; a clock reading earlier than the sample also yields
         * null rather than a negative age.
         */
        fun ageMs(nowElapsedMs: Long): Long? {
            val sampleAt = validResponseAtElapsedMs
            if (sampleAt <= 0L || nowElapsedMs < sampleAt) {
                return null
            }
            return nowElapsedMs - sampleAt
        }
    }

    @Volatile
    private var state = Snapshot(
        sessionId = 0L,
        validResponseAtElapsedMs = 0L,
    )

    init {
        require(validityMs > 0L) {
            "0502 freshness validity must be positive"
        }
    }

    @Synchronized
    fun beginSession(sessionId: Long) {
        require(sessionId > 0L) {
            "0502 freshness requires a positive GATT session"
        }
        state = Snapshot(
            sessionId = sessionId,
            validResponseAtElapsedMs = 0L,
        )
    }

    @Synchronized
    fun markValidResponse(
        sessionId: Long,
        nowElapsedMs: Long,
    ): Boolean {
        // Rejects other sessions and non-positive times, since a stored zero would read as no
        // response.
        if (sessionId <= 0L ||
            state.sessionId != sessionId ||
            nowElapsedMs <= 0L
        ) {
            return false
        }
        state = state.copy(validResponseAtElapsedMs = nowElapsedMs)
        return true
    }

    @Synchronized
    fun invalidate(sessionId: Long): Boolean {
        if (sessionId <= 0L || state.sessionId != sessionId) return false
        // Keeps the session but clears the timestamp, so isFresh is false until the next valid
        // response.
        state = state.copy(validResponseAtElapsedMs = 0L)
        return true
    }

    fun snapshot(): Snapshot = state

    fun isFresh(sessionId: Long, nowElapsedMs: Long): Boolean {
        val snapshot = state
        if (
            sessionId <= 0L ||
            snapshot.sessionId != sessionId
        ) {
            return false
        }
        val age = snapshot.ageMs(nowElapsedMs)
            ?: return false
        // Strictly less: with validityMs 5000 and a response at 10000, a reading of 14999 is fresh
        // and 15000 is not.
        return age < validityMs
    }
}
