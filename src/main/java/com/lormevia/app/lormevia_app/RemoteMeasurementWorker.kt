package com.lormevia.app.lormevia_app

/**
 * The types that skip BLE are the same ones given the 60-second budget.
 */
internal fun remoteTaskRequiresBle(metricType: String?): Boolean {
    return when (metricType?.trim()?.uppercase()) {
        "STEPS", "SEDENTARY", "BATTERY", "DEVICE", "DEVICE_STATUS",
        "SLEEP", "STAND" -> false

        else -> true
    }
}
