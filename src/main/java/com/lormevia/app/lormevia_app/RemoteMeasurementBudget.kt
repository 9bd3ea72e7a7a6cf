/*
 * Picks a time limit per metric type, ignoring case and surrounding spaces, and null or unknown
 * types get 220,000 ms.
 */
package com.lormevia.app.lormevia_app

internal fun remoteTaskExecutionBudgetMs(metricType: String?): Long {
    return when (metricType?.trim()?.uppercase()) {
        "STEPS", "SEDENTARY", "BATTERY", "DEVICE", "DEVICE_STATUS",
        "SLEEP", "STAND" -> 60_000L

        "TEMPERATURE" -> 180_000L
        "HRV" -> 255_000L
        "BLOOD_PRESSURE" -> 235_000L
        else -> 220_000L
    }
}
