/*
 * Parses fixed-layout digit strings into step, heart-rate, generic indexed-value and
 * blood-pressure records, returning null for any payload that fails a length, range or calendar
 * check. Parsers with an ambiguous index width try one width and fall back to the other, so the
 * first width that passes every check wins. Timestamps for the indexed and blood-pressure forms
 * come from caller-supplied conversion functions. A strict Calendar is used only to reject
 * impossible dates; its result is discarded.
 */
package com.lormevia.app.lormevia_app

import java.util.Calendar

object F01HistoryPacketParser {
    fun parseSteps13x(payload: String): Steps13xPacket? {
        val clean = payload.trim()
        // Step packet length = 19 chars: 3 index + 4 year + 2 month + 2 day +
        // 2 hour + 6 steps.
        if (clean.length != 19 || clean.any { !it.isDigit() }) return null
        val index = clean.substring(0, 3).toIntOrNull() ?: return null
        val year = clean.substring(3, 7).toIntOrNull() ?: return null
        val month = clean.substring(7, 9).toIntOrNull() ?: return null
        val day = clean.substring(9, 11).toIntOrNull() ?: return null
        val hour = clean.substring(11, 13).toIntOrNull() ?: return null
        val steps = clean.substring(13, 19).toIntOrNull() ?: return null

        if (year !in 2000..2099 || month !in 1..12 || day !in 1..31 || hour !in 0..23 || steps !in 0..250000) {
            return null
        }
        // A non-lenient Calendar throws when timeInMillis is computed for a date such as
        // 2023-02-29. runCatching turns any such failure into a null result.
        runCatching {
            Calendar.getInstance().apply {
                clear()
                isLenient = false
                set(year, month - 1, day, hour, 0, 0)
                timeInMillis
            }
        }.getOrElse { return null }
        return Steps13xPacket(
            index = index,
            year = year,
            month = month,
            day = day,
            hour = hour,
            steps = steps
        )
    }

    fun parseHeartRate1105(
        payload: String,
        currentYear: Int,
        toEpochSec: (year: Int, month: Int, day: Int, hour: Int, minute: Int) -> Long
    ): HeartRatePacket? {
        // The index width is not fixed here, so tryParseIndexed skips the Calendar date check. A
        // day such as 31 in a 30-day month reaches toEpochSec unchanged.
        val parsed = parseIndexedMmDdHm(
            payload = payload,
            currentYear = currentYear,
            valueRange = 30..230,
            toEpochSec = toEpochSec
        ) ?: return null
        return HeartRatePacket(index = parsed.index, tsSec = parsed.tsSec, bpm = parsed.value)
    }

    fun parseIndexedMmDdHm(
        payload: String,
        currentYear: Int,
        valueRange: IntRange,
        toEpochSec: (year: Int, month: Int, day: Int, hour: Int, minute: Int) -> Long,
        fixedIndexLength: Int? = null
    ): IndexedValuePacket? {
        if (payload.isBlank()) return null
        // Separators are dropped rather than rejected, so "012-0315-1430-72" parses the same as
        // the bare digits.
        val clean = payload.filter { it.isDigit() }
        // Shortest accepted form: 3-digit index + MMDDHHmm + 2-digit value.
        if (clean.length < 13) return null

        if (fixedIndexLength != null) {
            return tryParseIndexed(clean, valueRange, fixedIndexLength, toEpochSec, currentYear, fixedIndexLength)
        }
        // The 4-digit index is tried first. With "0120315143072" (13 digits), the 4-digit attempt
        // needs 14 digits and fails, so the 3-digit attempt yields index 12, 03-15 14:30, value
        // 72.
        return tryParseIndexed(clean, valueRange, null, toEpochSec, currentYear, 4)
            ?: tryParseIndexed(clean, valueRange, null, toEpochSec, currentYear, 3)
    }

    private fun tryParseIndexed(
        clean: String,
        valueRange: IntRange,
        fixedIndexLength: Int?,
        toEpochSec: (year: Int, month: Int, day: Int, hour: Int, minute: Int) -> Long,
        currentYear: Int,
        indexLen: Int
    ): IndexedValuePacket? {
        // Index plus MMDDHHmm. The value is every digit after this prefix, at least two, so its
        // width is bounded only by valueRange.
        val prefixLen = indexLen + 8
        if (clean.length < prefixLen + 2) return null
        val index = clean.substring(0, indexLen).toIntOrNull() ?: return null
        val month = clean.substring(indexLen, indexLen + 2).toIntOrNull() ?: return null
        val day = clean.substring(indexLen + 2, indexLen + 4).toIntOrNull() ?: return null
        val hour = clean.substring(indexLen + 4, indexLen + 6).toIntOrNull() ?: return null
        val minute = clean.substring(indexLen + 6, prefixLen).toIntOrNull() ?: return null
        val value = clean.substring(prefixLen).toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) return null
        if (value !in valueRange) return null

        // The date is validated against currentYear only when the caller fixed the index width.
        // The timestamp below is always built from currentYear.
        if (fixedIndexLength != null) {
            try {
                Calendar.getInstance().apply {
                    clear()
                    isLenient = false
                    set(currentYear, month - 1, day, hour, minute, 0)
                    timeInMillis
                }
            } catch (e: IllegalArgumentException) {
                return null
            }
        }
        return IndexedValuePacket(index = index, tsSec = toEpochSec(currentYear, month, day, hour, minute), value = value)
    }

    fun parseBloodPressure1605(
        payload: String,
        parseYmdHmToSec: (String) -> Long?
    ): BloodPressurePacket? {
        val clean = payload.trim()
        if (clean.any { !it.isDigit() }) return null
        // Layout: index + YYYYMMDDHHmm + '3' + 3 further digits + diastolic 3-digit
        // + systolic 3-digit. The 3-digit index is tried first, then a 4-digit index.
        return tryParseBloodPressure(clean, parseYmdHmToSec, indexLen = 3)
            ?: tryParseBloodPressure(clean, parseYmdHmToSec, indexLen = 4)
    }

    private fun tryParseBloodPressure(
        clean: String,
        parseYmdHmToSec: (String) -> Long?,
        indexLen: Int
    ): BloodPressurePacket? {
        val prefixLen = indexLen + 12 // index + YYYYMMDDHHmm
        // The length must match exactly: 25 digits for a 3-digit index and 26 for a 4-digit one.
        // This makes the two index widths mutually exclusive.
        if (clean.length != prefixLen + 1 + 3 + 3 + 3) return null
        val index = clean.substring(0, indexLen).toIntOrNull() ?: return null
        val prefix = clean.substring(indexLen, prefixLen)
        val y = prefix.substring(0, 4).toIntOrNull() ?: return null
        if (y !in 2000..2099) return null
        try {
            Calendar.getInstance().apply {
                clear()
                isLenient = false
                set(y, prefix.substring(4, 6).toInt() - 1, prefix.substring(6, 8).toInt(), prefix.substring(8, 10).toInt(), prefix.substring(10, 12).toInt(), 0)
                timeInMillis
            }
        } catch (e: IllegalArgumentException) {
            return null
        }
        val tsSec = parseYmdHmToSec(prefix) ?: return null
        // The digit right after the timestamp must be '3'. The three digits after it are skipped,
        // which is why diastolic starts at indexLen + 16.
        if (tsSec <= 0L || clean.getOrNull(prefixLen) != '3') return null
        val diastolic = clean.substring(indexLen + 16, indexLen + 19).toIntOrNull() ?: return null
        val systolic = clean.substring(indexLen + 19, indexLen + 22).toIntOrNull() ?: return null
        // The pair is rejected unless systolic is strictly greater than diastolic. For example,
        // 120 over 80 passes, but 80 over 80 fails.
        if (systolic !in 40..260 ||
            diastolic !in 30..200 ||
            systolic <= diastolic
        ) return null
        return BloodPressurePacket(index = index, tsSec = tsSec, systolic = systolic, diastolic = diastolic)
    }

    data class Steps13xPacket(
        val index: Int,
        val year: Int,
        val month: Int,
        val day: Int,
        val hour: Int,
        val steps: Int
    )

    data class IndexedValuePacket(
        val index: Int,
        val tsSec: Long,
        val value: Int
    )

    data class HeartRatePacket(
        val index: Int,
        val tsSec: Long,
        val bpm: Int
    )

    data class BloodPressurePacket(
        val index: Int,
        val tsSec: Long,
        val systolic: Int,
        val diastolic: Int
    )
}
