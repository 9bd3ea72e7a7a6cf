/*
 * Compares a parsed ring snapshot with the expected intervals and switches and records each
 * difference separately. needsRepair then combines these flags, so a caller can tell whether any
 * write is needed at all.
 */
package com.lormevia.app.lormevia_app

internal object F01AutoDetectRepairPolicy {
    data class Assessment(
        val heartRateIntervalMismatch: Boolean,
        val spo2IntervalMismatch: Boolean,
        val bloodPressureIntervalMismatch: Boolean,
        val temperatureSwitchOff: Boolean,
        val stressSwitchWrong: Boolean,
    ) {
        val hasIntervalMismatch: Boolean
            get() = heartRateIntervalMismatch || spo2IntervalMismatch || bloodPressureIntervalMismatch

        val needsRepair: Boolean
            get() = hasIntervalMismatch || temperatureSwitchOff || stressSwitchWrong
    }

    fun assess(
        snapshot: RingAutoDetectSnapshot,
        configuredIntervalMinutes: Int,
        defaultHeartRateIntervalMinutes: Int,
        defaultSpo2IntervalMinutes: Int,
        defaultBloodPressureIntervalMinutes: Int,
        expectedStressEnabled: Boolean,
    ): Assessment {
        // A nonzero configured interval overrides all three per-metric defaults, and zero selects
        // each default. For example, configured 0 with defaults 5/30/90 expects 5, 30 and 90,
        // while configured 60 expects 60 for all three.
        val expectedHeartRateInterval = if (configuredIntervalMinutes != 0) configuredIntervalMinutes else defaultHeartRateIntervalMinutes
        val expectedSpo2Interval = if (configuredIntervalMinutes != 0) configuredIntervalMinutes else defaultSpo2IntervalMinutes
        val expectedBloodPressureInterval = if (configuredIntervalMinutes != 0) configuredIntervalMinutes else defaultBloodPressureIntervalMinutes
        // Intervals are compared as given, without sanitizeInterval. Temperature counts only when
        // it is switched off, whereas stress is flagged in either direction against
        // expectedStressEnabled.
        return Assessment(
            heartRateIntervalMismatch = snapshot.heartRateIntervalMin != expectedHeartRateInterval,
            spo2IntervalMismatch = snapshot.spo2IntervalMin != expectedSpo2Interval,
            bloodPressureIntervalMismatch = snapshot.bloodPressureIntervalMin != expectedBloodPressureInterval,
            temperatureSwitchOff = !snapshot.temperatureEnabled,
            stressSwitchWrong = snapshot.stressEnabled != expectedStressEnabled,
        )
    }
}
