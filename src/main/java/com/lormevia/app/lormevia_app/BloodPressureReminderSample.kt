/*
 * Describes one blood pressure reading and parses it from a loosely typed event map. `fromEvent`
 * validates the numbers, drops cloud-restored events, picks a timestamp and marks the sample
 * historical or minute-keyed. The policy then uses `key` to skip repeats and `abnormal` to ignore
 * normal readings.
 */
package com.lormevia.app.lormevia_app

data class BloodPressureReminderSample(
    val deviceId: String,
    val measuredAtMs: Long,
    val rawSystolic: Int,
    val rawDiastolic: Int,
    val systolic: Int = rawSystolic,
    val diastolic: Int = rawDiastolic,
    val historical: Boolean,
    /** When true, the key uses minute instead of second precision for the timestamp. */
    val minuteIdentity: Boolean = false
) {
    /**
     * The key hashes the lowercased device id, the time in whole seconds or minutes, and the raw
     * values. With `minuteIdentity`, two identical readings taken 30 seconds apart in the same
     * minute get the same key.
     */
    val key: String
        get() = bloodPressureReminderHash(
            "${deviceId.lowercase()}|${measuredAtMs / if (minuteIdentity) 60_000 else 1_000}|$rawSystolic|$rawDiastolic"
        )

    /**
     * The thresholds use `systolic` and `diastolic`, which may differ from the raw values that the
     * key uses.
     */
    val abnormal: Boolean get() = systolic >= 140 || diastolic >= 90

    companion object {
        const val LIVE_AGE_MS = 5 * 60_000L

        /** Builds a sample from a raw event, or returns null when the event can't be used. */
        fun fromEvent(
            event: Map<String, Any?>, deviceId: String, now: Long
        ): BloodPressureReminderSample? {
            val rawSystolic = exactLong(event["systolic"]) ?: return null
            val rawDiastolic = exactLong(event["diastolic"]) ?: return null

            // Reject physiologically implausible readings.
            if (rawSystolic !in 40L until 261L || rawDiastolic !in 30L until 201L || rawSystolic <= rawDiastolic) {
                return null
            }
            val trimmedDeviceId = deviceId.trim()
            if (trimmedDeviceId.isEmpty()) return null
            val systolic = rawSystolic.toInt()
            val diastolic = rawDiastolic.toInt()
            val sources = listOf("source", "nativeSource", "channel")
                .map { event[it]?.toString().orEmpty().lowercase() }
            if (event["cloudImport"] == true || sources.any { "cloud_restore" in it }) return null
            val durableHistory = event["persistHistory"] == true || sources.any {
                "history" in it || it.endsWith("1605") || it.endsWith("1615")
            }
            val realtimeProbe = event["realtime"] == true || sources.any { it == "1602" }
            val explicitMs = exactLong(event["sampledAtMs"])
            // These fields are read in order, and the first usable one wins. A value below
            // 100,000,000,000 is taken as seconds and multiplied by 1000, so 1,700,000,000 becomes
            // 1,700,000,000,000 ms; larger values are kept as milliseconds.
            val sourceSecondMs = listOf("sampledAtSec", "recordedAtSec", "ts")
                .firstNotNullOfOrNull { key ->
                    exactLong(event[key])?.let { value ->
                        if (value < 100_000_000_000L) value * 1_000 else value
                    }
                }
            // Bare live boolean remains accepted; it is an untimed current measurement.
            val measuredAt = explicitMs ?: sourceSecondMs ?: if (realtimeProbe && !durableHistory) now
            else return null
            // Rejects times before a fixed lower bound or more than two minutes after `now`.
            if (measuredAt < 946_684_800_000L || measuredAt > now + 2 * 60_000L) return null

            // F01 devices, known by vendor or by source channel, are keyed at minute precision.
            val f01 = event["vendor"]?.toString().equals("f01", true) ||
                sources.any { Regex("(?:native_event_)?16(?:02|04|05|15)").matches(it) }
            return BloodPressureReminderSample(
                deviceId = trimmedDeviceId,
                measuredAtMs = measuredAt,
                rawSystolic = systolic,
                rawDiastolic = diastolic,
                historical = durableHistory || now - measuredAt > LIVE_AGE_MS,
                minuteIdentity = f01
            )
        }

        private fun exactLong(raw: Any?): Long? {
            val number = when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.toDoubleOrNull()
                else -> null
            } ?: return null
            // Accepts only finite, whole, non-negative numbers, so "120.0" gives 120, while
            // "120.5", -1 or "abc" give null.
            if (!number.isFinite() || number % 1.0 != 0.0 || number !in 0.0..9.223372036854775807E18) {
                return null
            }
            return number.toLong()
        }
    }
}
