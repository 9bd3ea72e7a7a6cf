/*
 * Turns desired heart-rate, SpO2, blood-pressure and stress settings into the 16-character 0504
 * payload, and checks a parsed ring snapshot against those settings. Both paths pass intervals
 * through sanitizeInterval, so written and compared values agree.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

/**
 * F01 的 0504 载荷构造与核对。
 *
 * 16 字符 core block：
 * `[HR on][HR min][SpO2 on][SpO2 min][BP on][BP min][Stress on]`，
 * 开关为 "1"/"0"，间隔为 4 位十进制分钟。
 */
internal object F01AutoDetectConfigPolicy {
    data class MetricConfig(
        val enabled: Boolean,
        val intervalMin: Int,
    )

    data class DesiredCoreConfig(
        val heartRate: MetricConfig,
        val spo2: MetricConfig,
        val bloodPressure: MetricConfig,
        val stressEnabled: Boolean,
    )

    /**
     * Non-positive input falls back to 90 and anything else is clamped to 1..9999 so it fits four
     * digits, e.g. 0 → 90, 12000 → 9999.
     */
    fun sanitizeInterval(minutes: Int): Int {
        return minutes.takeIf { it > 0 }?.coerceIn(1, 9999) ?: 90
    }

    fun build0504Payload(desired: DesiredCoreConfig): String {
        // Four one-digit switches plus three four-digit intervals make 16 characters, e.g. HR
        // on/30, SpO2 off/60, BP on/120, stress off gives "1003000060101200".
        return buildString(16) {
            append(bit(desired.heartRate.enabled))
            append(minutes(desired.heartRate.intervalMin))
            append(bit(desired.spo2.enabled))
            append(minutes(desired.spo2.intervalMin))
            append(bit(desired.bloodPressure.enabled))
            append(minutes(desired.bloodPressure.intervalMin))
            append(bit(desired.stressEnabled))
        }
    }

    /**
     * Stress is not compared, and desired intervals are sanitized first, so a desired 0 matches a
     * snapshot reporting 90.
     */
    fun coreMatches(snapshot: RingAutoDetectSnapshot, desired: DesiredCoreConfig): Boolean {
        return snapshot.heartRateEnabled == desired.heartRate.enabled &&
            snapshot.heartRateIntervalMin == sanitizeInterval(desired.heartRate.intervalMin) &&
            snapshot.spo2Enabled == desired.spo2.enabled &&
            snapshot.spo2IntervalMin == sanitizeInterval(desired.spo2.intervalMin) &&
            snapshot.bloodPressureEnabled == desired.bloodPressure.enabled &&
            snapshot.bloodPressureIntervalMin == sanitizeInterval(desired.bloodPressure.intervalMin)
    }

    private fun bit(value: Boolean): String = if (value) "1" else "0"

    private fun minutes(value: Int): String {
        // Locale.US keeps the zero-padded digits ASCII on any device locale.
        return String.format(Locale.US, "%04d", sanitizeInterval(value))
    }
}
