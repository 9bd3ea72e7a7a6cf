/*
 * Tracks one Session per normalized measurement key (start time, last packet time, clamped
 * progress, whether a result arrived, end reason) and logs each transition through the log
 * callback. begin creates or replaces a session, while progress, result and finish update only an
 * existing one and otherwise do nothing. All methods are synchronized, and snapshot returns a copy
 * of the map.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

/**
 * 按测量项追踪实时测量会话的生命周期：何时开始、最后一次收到数据、是否收到结果、
 * 何时结束。本类只记录这些最小状态，不解析数据包中的数值字段。
 */
class F01RealtimeMeasurementBoundary(
    private val log: (String) -> Unit,
) {
    data class Session(
        val measurement: String,
        val startedAtMs: Long,
        val lastPacketAtMs: Long,
        val progress: Int?,
        val resultReceived: Boolean,
        val ended: Boolean,
        val endReason: String,
    )

    private val sessions = mutableMapOf<String, Session>()

    @Synchronized
    fun begin(measurement: String, reason: String) {
        /**
         * Keys are trimmed and lowercased with Locale.ROOT, so " Heart_Rate " and "heart_rate"
         * share one session; every method must normalize the same way.
         */
        val key = measurement.trim().lowercase(Locale.ROOT)
        if (key.isBlank()) return
        val now = System.currentTimeMillis()
        /**
         * Calling begin again for the same key replaces any earlier session, including an ended
         * one, and resets its start time.
         */
        sessions[key] = Session(
            measurement = key,
            startedAtMs = now,
            lastPacketAtMs = now,
            progress = null,
            resultReceived = false,
            ended = false,
            endReason = "",
        )
        log("measurement_boundary_begin measurement=$key reason=$reason")
    }

    @Synchronized
    fun progress(measurement: String, percent: Int?, command: String) {
        val key = measurement.trim().lowercase(Locale.ROOT)
        val session = sessions[key] ?: return
        val now = System.currentTimeMillis()
        // Progress is clamped, so 130 becomes 100 and -5 becomes 0; null stays null and is logged
        // as -1.
        val normalized = percent?.coerceIn(0, 100)
        sessions[key] = session.copy(lastPacketAtMs = now, progress = normalized)
        log("measurement_boundary_progress measurement=$key command=$command progress=${normalized ?: -1}")
    }

    @Synchronized
    fun result(measurement: String, command: String) {
        val key = measurement.trim().lowercase(Locale.ROOT)
        val session = sessions[key] ?: return
        val now = System.currentTimeMillis()
        sessions[key] = session.copy(lastPacketAtMs = now, resultReceived = true)
        log("measurement_boundary_result measurement=$key command=$command elapsedMs=${now - session.startedAtMs}")
    }

    @Synchronized
    fun finish(measurement: String, reason: String) {
        val key = measurement.trim().lowercase(Locale.ROOT)
        val session = sessions[key] ?: return
        val now = System.currentTimeMillis()
        sessions[key] = session.copy(lastPacketAtMs = now, ended = true, endReason = reason)
        log("measurement_boundary_finish measurement=$key reason=$reason durationMs=${now - session.startedAtMs}")
    }

    @Synchronized
    fun snapshot(): Map<String, Session> = sessions.toMap()
}
