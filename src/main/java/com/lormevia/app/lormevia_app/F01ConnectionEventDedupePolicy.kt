/*
 * Decides whether a connection event is emitted: any change of state, device or stage passes, and
 * an identical repeat passes only after the window.
 */
package com.lormevia.app.lormevia_app

object F01ConnectionEventDedupePolicy {
    data class Previous(
        val state: String?,
        val deviceId: String?,
        val stage: String?,
        val emittedAtMs: Long,
    )

    /**
     * With a 500 ms window and an emit at 1000, a repeat at 1400 is suppressed and one at 1500
     * passes.
     */
    fun shouldEmit(
        previous: Previous,
        state: String,
        deviceId: String,
        stage: String?,
        nowMs: Long,
        dedupeWindowMs: Long,
    ): Boolean =
        previous.state != state ||
            previous.deviceId != deviceId ||
            previous.stage != (stage ?: "") ||
            nowMs - previous.emittedAtMs >= dedupeWindowMs
}
