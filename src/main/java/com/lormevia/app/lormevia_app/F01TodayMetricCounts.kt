/*
 * Plain value holder of seven integer counts, one per metric.
 */
package com.lormevia.app.lormevia_app

data class F01TodayMetricCounts(
    val steps: Int,
    val sleep: Int,
    val heartRate: Int,
    val spo2: Int,
    val bloodPressure: Int,
    val temperature: Int,
    val stress: Int
)
