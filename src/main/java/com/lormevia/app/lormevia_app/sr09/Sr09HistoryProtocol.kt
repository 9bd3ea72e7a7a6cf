/*
 * Builds the ordered history request list: each day gets activity, heart rate and optional
 * temperature, then optional SpO2 days are appended last.
 */
package com.lormevia.app.lormevia_app.sr09

object Sr09HistoryProtocol {
    fun buildPlan(dayCount: Int, includeTemperature: Boolean, includeSpo2: Boolean): List<Sr09HistoryRequest> {
        // Days are clamped to 1..8, so 0 yields one day and 20 yields eight.
        val safeDays = dayCount.coerceIn(1, 8)
        val requests = mutableListOf<Sr09HistoryRequest>()
        for (day in 0 until safeDays) {
            requests += Sr09HistoryRequest(Sr09HistoryKind.ACTIVITY, day)
            requests += Sr09HistoryRequest(Sr09HistoryKind.HEART_RATE, day)
            if (includeTemperature) {
                requests += Sr09HistoryRequest(Sr09HistoryKind.TEMPERATURE, day)
            }
        }
        if (includeSpo2) {
            // SpO2 is capped at seven days.
            for (day in 0 until safeDays.coerceAtMost(7)) {
                requests += Sr09HistoryRequest(Sr09HistoryKind.SPO2, day)
            }
        }
        return requests
    }
}
