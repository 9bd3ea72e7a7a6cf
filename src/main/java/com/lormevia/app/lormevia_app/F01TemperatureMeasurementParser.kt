/*
 * Maps a trimmed text payload to a result: fixed status strings, then a transport packet, then a
 * decimal reading, then a 4–6 digit integer scaled by 1/256; anything else is Unknown.
 */
package com.lormevia.app.lormevia_app

object F01TemperatureMeasurementParser {
    sealed class Result {
        data class Value(val celsius: Double) : Result()
        object Busy : Result()
        object NotWorn : Result()
        object Charging : Result()
        object Unknown : Result()
    }

    fun parse(payload: String): Result {
        val normalized = payload.trim()
        if (normalized.isEmpty() || normalized == "0") return Result.NotWorn
        if (normalized == "2") return Result.Charging
        if (normalized == "4") return Result.Busy
        // Packet parsing runs before the numeric forms, so a payload it accepts never reaches the
        // regexes.
        F01TemperatureHistoryRules.parseTransportPacket(normalized)?.let { return Result.Value(it.celsius) }

        if (normalized.matches(Regex("[+-]?\\d+\\.\\d+"))) {
            val value = normalized.toDoubleOrNull()
            if (value != null && value.isFinite()) return Result.Value(value)
        }
        if (normalized.matches(Regex("[+-]?\\d{4,6}"))) {
            val raw = normalized.toIntOrNull() ?: return Result.Unknown
            // For example, "9472" gives 37.0, while a short integer such as "37" matches neither
            // pattern and ends as Unknown.
            return Result.Value(raw / 256.0)
        }
        return Result.Unknown
    }
}
