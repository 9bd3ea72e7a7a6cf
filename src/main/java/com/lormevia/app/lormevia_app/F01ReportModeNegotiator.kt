/*
 * Each session starts in "new send" mode and may switch once to legacy fallback, but only while no
 * response has been noted. Calls that carry any other session id are ignored.
 */
package com.lormevia.app.lormevia_app

class F01ReportModeNegotiator {
    private var session = 0L
    private var legacy = false
    private var responseObserved = false

    @Synchronized fun beginSession(sessionId: Long) { session = sessionId; legacy = false; responseObserved = false }
    @Synchronized fun payload(sessionId: Long): String? = when {
        sessionId != session || legacy -> null
        else -> "new send"
    }
    @Synchronized fun noteResponse(sessionId: Long) { if (sessionId == session) responseObserved = true }
    @Synchronized fun claimLegacyFallback(sessionId: Long): Boolean {
        // Session id 0 or below never claims the fallback, and once legacy is set, payload returns
        // null.
        if (sessionId != session || sessionId <= 0L || legacy || responseObserved) return false
        legacy = true
        return true
    }
    @Synchronized fun shouldSendLegacyFallback(sessionId: Long): Boolean =
        sessionId == session && legacy && !responseObserved
}
