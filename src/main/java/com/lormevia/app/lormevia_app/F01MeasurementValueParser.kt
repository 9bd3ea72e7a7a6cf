/*
 * Pulls heart rate, SpO2 and stress values out of raw text payloads, trying stricter patterns
 * first and looser ones after, and keeping the first candidate that lands in a plausible range.
 * The SpO2 and stress parsers first ask F01HistoryPacketParser.parseIndexedMmDdHm for a
 * timestamped value, using the caller's year and epoch converter. Only then do they fall back to
 * trailing digits or any short digit run. The heart rate parser skips that step, and it and
 * extractNumbers may end by reading two-character hex chunks.
 */
package com.lormevia.app.lormevia_app

object F01MeasurementValueParser {
    fun extractHeartRate(payload: String): Int? {
        if (payload.isBlank()) return null
        // Trailing three digits win over trailing two, then the last in-range 2–3 digit run, then
        // hex pairs; e.g. "HR 072" gives 72, while "abc" has no digits and yields 0xab = 171.
        return Regex("(\\d{3})$").find(payload)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.takeIf { it in 30..230 }
            ?: Regex("(\\d{2})$").find(payload)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it in 30..230 }
            ?: Regex("\\d{2,3}").findAll(payload)
            .mapNotNull { it.value.toIntOrNull() }
            .lastOrNull { it in 30..230 }
            ?: payload.chunked(2)
                .mapNotNull { it.toIntOrNull(16) }
                .lastOrNull { it in 30..230 }
    }

    fun extractNumbers(payload: String): List<Int> {
        if (payload.isBlank()) return emptyList()
        // Hex pairs are used only when no decimal digit exists at all, so "1a2b" gives [1, 2], not
        // hex values.
        return Regex("\\d{1,3}").findAll(payload).mapNotNull { it.value.toIntOrNull() }.toList().ifEmpty {
            payload.chunked(2).mapNotNull { it.toIntOrNull(16) }
        }
    }

    fun parseIndexedValue(
        payload: String,
        valueRange: IntRange,
        currentYear: Int,
        toEpochSec: (Int, Int, Int, Int, Int) -> Long,
    ): F01HistoryPacketParser.IndexedValuePacket? {
        return F01HistoryPacketParser.parseIndexedMmDdHm(
            payload,
            currentYear,
            valueRange,
            toEpochSec,
        )
    }

    fun parseSpo2(
        payload: String,
        currentYear: Int,
        toEpochSec: (Int, Int, Int, Int, Int) -> Long,
    ): Int? {
        if (payload.isBlank()) return null
        parseIndexedValue(payload, 80..100, currentYear, toEpochSec)?.let { return it.value }
        val allDigits = payload.filter { it.isDigit() }
        // Digits are joined across separators before the tail is taken, so "spo2 97" gives "297",
        // fails the range, then "97" is accepted.
        if (allDigits.length >= 3) allDigits.takeLast(3).toIntOrNull()?.let { if (it in 80..100) return it }
        if (allDigits.length >= 2) allDigits.takeLast(2).toIntOrNull()?.let { if (it in 80..100) return it }
        return extractNumbers(payload).lastOrNull { it in 80..100 }
    }

    fun parseStressScore(
        payload: String,
        currentYear: Int,
        toEpochSec: (Int, Int, Int, Int, Int) -> Long,
    ): Int? {
        if (payload.isBlank()) return null
        parseIndexedValue(payload, 1..100, currentYear, toEpochSec)?.let { return it.value }
        // A payload that is just a number, after trimming, is accepted as is when it is 1–100.
        payload.trim().toIntOrNull()?.let { if (it in 1..100) return it }
        return extractNumbers(payload).lastOrNull { it in 1..100 }
    }

    fun parseStressAuto1904(
        payload: String,
        currentYear: Int,
        toEpochSec: (Int, Int, Int, Int, Int) -> Long,
    ): Pair<Long, Int>? {
        val all = payload.filter { it.isDigit() }
        if (all.length < 11) return null
        // Reads MMDDhhmm followed by the value, starting at the given digit offset.
        fun parseAt(idx: Int): Pair<Long, Int>? {
            if (all.length < idx + 9) return null
            val m = all.substring(idx, idx + 2).toIntOrNull() ?: return null
            val d = all.substring(idx + 2, idx + 4).toIntOrNull() ?: return null
            val h = all.substring(idx + 4, idx + 6).toIntOrNull() ?: return null
            val min = all.substring(idx + 6, idx + 8).toIntOrNull() ?: return null
            // The value takes every remaining digit, so extra trailing digits push it out of range
            // and reject that offset.
            val v = all.substring(idx + 8).toIntOrNull() ?: return null
            if (m !in 1..12 || d !in 1..31 || h !in 0..23 || min !in 0..59 || v !in 1..100) return null
            return toEpochSec(currentYear, m, d, h, min) to v
        }
        // Offsets 3 and 4 skip leading digits before the month; e.g. digits "19040315083045" fail
        // at 3 (month 40) but at 4 give 03-15 08:30 with value 45.
        return parseAt(3) ?: parseAt(4) ?: parseAt(0)
    }
}
