/*
 * Maps a realtime ack state code to a disposition: 0 and 3 both mean NOT_WORN, and null or any
 * unlisted code gives IGNORED.
 */
package com.lormevia.app.lormevia_app

internal object F01RealtimeAckDispositionPolicy {
    enum class Disposition {
        STARTED,
        NOT_WORN,
        CHARGING,
        TRANSIENT_BUSY,
        IGNORED,
    }

    fun classify(stateCode: Int?): Disposition = when (stateCode) {
        1 -> Disposition.STARTED
        0, 3 -> Disposition.NOT_WORN
        2 -> Disposition.CHARGING
        4 -> Disposition.TRANSIENT_BUSY
        else -> Disposition.IGNORED
    }
}
