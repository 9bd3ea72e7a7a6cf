/*
 * Parses a temperature history payload into an index, a month-day-hour-minute timestamp and a
 * Celsius value. The index width is unknown, so 3 and 4 digits are both tried. The first width
 * whose fields parse and fall in range wins. If neither width works, the result is null.
 */
package com.lormevia.app.lormevia_app

object F01TemperatureHistoryRules {
    data class TransportPacket(
        val index: Int,
        val month: Int,
        val day: Int,
        val hour: Int,
        val minute: Int,
        val celsius: Double,
    )

    /**
     * Blank input and the literal "0" give null before any width is tried.
     */
    fun parseTransportPacket(payload: String): TransportPacket? {
        val normalized = payload.trim()
        if (normalized.isEmpty() || normalized == "0") return null

        // Candidate index widths; the timestamp (MM DD HH mm) follows the index.
        val timestampOffsets = when (normalized.length) {
            16 -> intArrayOf(3, 4)
            else -> intArrayOf(4, 3)
        }
        for (timestampOffset in timestampOffsets) {
            // At least one character must remain after the eight timestamp digits to hold the
            // temperature token.
            if (normalized.length <= timestampOffset + 8) continue
            val index = normalized.substring(0, timestampOffset).toIntOrNull() ?: continue
            val stampStart = timestampOffset
            val month = normalized.substring(stampStart, stampStart + 2).toIntOrNull() ?: continue
            val day = normalized.substring(stampStart + 2, stampStart + 4).toIntOrNull() ?: continue
            val hour = normalized.substring(stampStart + 4, stampStart + 6).toIntOrNull() ?: continue
            val minute = normalized.substring(stampStart + 6, stampStart + 8).toIntOrNull() ?: continue
            // An out-of-range field moves on to the next width rather than failing the whole
            // parse.
            if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) continue
            val celsius = parseTemperatureToken(normalized.substring(stampStart + 8)) ?: continue
            if (!celsius.isFinite()) continue
            return TransportPacket(index, month, day, hour, minute, celsius)
        }
        return null
    }

    // Decimal tokens are degrees; integer tokens are in 1/256 degree units.
    private fun parseTemperatureToken(token: String): Double? {
        val trimmed = token.trim()
        if (trimmed.isEmpty()) return null
        val decimalNumber = Regex("""[+-]?\d+(?:\.\d+)?""")
        if (!decimalNumber.matches(trimmed)) return null
        // "36.5" gives 36.5 directly, and the integer "9344" gives 9344/256 = 36.5. An integer too
        // large for Int gives null.
        if ('.' in trimmed) return trimmed.toDoubleOrNull()
        return trimmed.toIntOrNull()?.let { it / 256.0 }
    }
}
