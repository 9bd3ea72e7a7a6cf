/*
 * Captures a ring's automatic detection settings: an on/off flag per metric, with minute intervals
 * for heart rate, SpO2 and blood pressure.
 */
package com.lormevia.app.lormevia_app

internal data class RingAutoDetectSnapshot(
    val pedometerEnabled: Boolean,
    val heartRateEnabled: Boolean,
    val heartRateIntervalMin: Int,
    val spo2Enabled: Boolean,
    val spo2IntervalMin: Int,
    val bloodPressureEnabled: Boolean,
    val bloodPressureIntervalMin: Int,
    val sleepEnabled: Boolean,
    val customSleepEnabled: Boolean,
    val stressEnabled: Boolean,
    val temperatureEnabled: Boolean,
)
