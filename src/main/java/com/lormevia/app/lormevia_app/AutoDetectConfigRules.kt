/*
 * Maps stored interval settings onto the fixed sets each setting allows, falling back to a default
 * for any value outside its set. It also builds the auto-detect payload and a per-device
 * preference key. The payload builder goes through effectiveAutoDetectIntervalMinutes, which
 * itself calls the normalizer, so any raw input ends up as a four-digit interval.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

internal const val DEFAULT_AUTO_DETECT_INTERVAL_MINUTES = 90
internal const val FIRST_CONNECT_AUTO_DETECT_PREF_PREFIX = "auto_detect_bootstrap_applied_v1_"

internal fun normalizeAutoDetectIntervalMinutes(raw: Int): Int {
    return when (raw) {
        0, 30, 60 -> raw
        else -> DEFAULT_AUTO_DETECT_INTERVAL_MINUTES
    }
}

internal fun effectiveAutoDetectIntervalMinutes(raw: Int): Int {
    val normalized = normalizeAutoDetectIntervalMinutes(raw)
    // 0 passes the normalizer but not this check, so raw 0 and raw 45 both become 90.
    return if (normalized == 30 || normalized == 60) normalized else DEFAULT_AUTO_DETECT_INTERVAL_MINUTES
}

internal fun normalizeRwMetricIntervalMinutes(raw: Int): Int {
    return when (raw) {
        30, 60, 120, 180 -> raw
        else -> 60
    }
}

internal fun normalizeSxrMetricIntervalMinutes(raw: Int): Int {
    return when (raw) {
        10, 30, 60, 90, 120, 180 -> raw
        else -> 60
    }
}

internal fun shouldSetRwMetricInterval(
    currentMinutes: Int,
    currentEnabled: Boolean,
    targetMinutes: Int,
    targetEnabled: Boolean
): Boolean {
    // The comparison uses normalized values, so a current 45 and a target 100 both become 60; the
    // result is then true only if the enabled flags differ.
    return normalizeRwMetricIntervalMinutes(currentMinutes) !=
        normalizeRwMetricIntervalMinutes(targetMinutes) ||
        currentEnabled != targetEnabled
}

internal fun shouldUseRingAutoStress(minutes: Int): Boolean {
    return true
}

internal fun buildAutoDetect0504Payload(minutes: Int): String {
    val normalized = effectiveAutoDetectIntervalMinutes(minutes).coerceIn(1, 9999)
    val interval = String.format(Locale.US, "%04d", normalized)
    val stressEnabled = if (shouldUseRingAutoStress(minutes)) "1" else "0"
    // For minutes 30 the interval is "0030" and the stress digit is "1" for every input, giving
    // "1003010030100301"; the coerceIn never changes 30, 60 or 90.
    return "1${interval}1${interval}1$interval$stressEnabled"
}

internal fun firstConnectAutoDetectPrefKey(deviceId: String): String {
    // Trimming and lowercasing give " AB12 " and "ab12" the same key.
    return FIRST_CONNECT_AUTO_DETECT_PREF_PREFIX + deviceId.trim().lowercase(Locale.US)
}
