/*
 * Records each battery report by replacing the whole immutable Snapshot in a volatile field and
 * then writing a one-line summary to the injected log. snapshot returns whichever instance was
 * published last, so a reader gets all fields from the same report.
 */
package com.lormevia.app.lormevia_app

/** Tracks the latest battery report together with report and invalid-report counters. */
internal class F01BatteryStateBoundary(private val log: (String) -> Unit) {
    data class Snapshot(
        val lastCommand: String,
        val lastPayload: String,
        val lastSource: String,
        val batteryPercent: Int?,
        val charging: Boolean,
        val reportCount: Int,
        val invalidCount: Int,
        val lastReportAtMs: Long,
    )

    @Volatile
    private var state = Snapshot(
        lastCommand = "",
        lastPayload = "",
        lastSource = "",
        batteryPercent = null,
        charging = false,
        reportCount = 0,
        invalidCount = 0,
        lastReportAtMs = 0L,
    )

    fun observe(
        command: String,
        payload: String,
        source: String,
        batteryPercent: Int?,
        charging: Boolean,
        valid: Boolean = true,
    ) {
        /**
         * Clamps out-of-range readings: 150 becomes 100 and -5 becomes 0. A null reading keeps the
         * previously stored percent below.
         */
        val clamped = batteryPercent?.coerceIn(0, 100)
        val now = System.currentTimeMillis()
        /**
         * Invalid reports still increase reportCount and also increase invalidCount. The stored
         * payload is cut to 32 characters.
         */
        state = state.copy(
            lastCommand = command,
            lastPayload = payload.take(32),
            lastSource = source,
            batteryPercent = clamped ?: state.batteryPercent,
            charging = charging,
            reportCount = state.reportCount + 1,
            invalidCount = state.invalidCount + if (valid) 0 else 1,
            lastReportAtMs = now,
        )
        /**
         * The log shows the full payload length, and -1 when no percent was given; count is the
         * value after this report.
         */
        log(
            "battery_boundary_report cmd=$command source=$source payloadLen=${payload.length} " +
                "percent=${clamped ?: -1} charging=$charging valid=$valid count=${state.reportCount}",
        )
    }

    fun snapshot(): Snapshot = state
}
