/*
 * Maps F01 history command codes to a metric and a fixed record length. It checks that a frame's
 * declared length matches its payload, splits the payload into fixed-size records and validates
 * each record's timestamp fields. 1905 has no entry of its own and is decoded with the 1915 stress
 * layout. The header pattern still recognises 1905 alongside the commands in the table.
 */
package com.lormevia.app.lormevia_app

import java.util.Calendar

/**
 * Narrow decoding rules for device batches where several bounded records share
 * one DC frame.
 */
object F01BatchHistoryProtocol {
    data class Format(val metric: F01HistoryMetric, val recordLength: Int)

    data class Batch(val format: Format, val records: List<String>)

    private val formats = mapOf(
        "1115" to Format(F01HistoryMetric.HEART_RATE, 14),
        "1215" to Format(F01HistoryMetric.SPO2, 14),
        "1310" to Format(F01HistoryMetric.STEPS, 19),
        "1615" to Format(F01HistoryMetric.BLOOD_PRESSURE, 25),
        "1810" to Format(F01HistoryMetric.TEMPERATURE, 16),
        "1915" to Format(F01HistoryMetric.STRESS, 14),
    )
    val commands: Set<String> = formats.keys
    /**
     * Matches DC, three hex digits, 02 and a known command at the start of a fragment,
     * case-insensitively; group 1 captures the command.
     */
    private val header = Regex("(?i)^DC[0-9A-F]{3}02(1115|1215|1310|1615|1810|1905|1915)")

    fun commandAtHeader(fragment: String): String? = header.find(fragment)?.groupValues?.get(1)
    fun format(command: String): Format? = formats[command]

    fun validRecord(metric: F01HistoryMetric, record: String, currentYear: Int): Boolean {
        // The metric lookup takes the first table entry with that metric; each metric appears in
        // the table once.
        val format = formats.values.firstOrNull { it.metric == metric } ?: return false
        if (record.length != format.recordLength) return false
        if (!record.take(3).all(Char::isDigit)) return false
        val hasYear = metric == F01HistoryMetric.STEPS || metric == F01HistoryMetric.BLOOD_PRESSURE
        // Only STEPS and BLOOD_PRESSURE records carry a four-digit year after the prefix; other
        // metrics are checked against the supplied currentYear.
        val year = if (hasYear) record.substring(3, 7).toIntOrNull() ?: return false else currentYear
        if (year !in 2000..2099) return false
        // Date fields follow the 3-digit prefix, or the 4-digit year when present.
        val start = if (hasYear) 7 else 3
        val month = record.substring(start, start + 2).toIntOrNull() ?: return false
        val day = record.substring(start + 2, start + 4).toIntOrNull() ?: return false
        val hour = record.substring(start + 4, start + 6).toIntOrNull() ?: return false
        // Example: a 19-character STEPS record holds the prefix at 0..2, year at 3..6, month at
        // 7..8, day at 9..10 and hour at 11..12, with no minute field.
        val minute = if (metric == F01HistoryMetric.STEPS) 0 else {
            record.substring(start + 6, start + 8).toIntOrNull() ?: return false
        }
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) return false
        try {
            // A non-lenient Calendar throws when timeInMillis forces field computation, rejecting
            // dates the range checks allow, such as 31 April, or 29 February when the year is not
            // a leap year.
            Calendar.getInstance().apply {
                clear()
                isLenient = false
                set(year, month - 1, day, hour, minute, 0)
                timeInMillis
            }
        } catch (_: IllegalArgumentException) {
            return false
        }
        return if (metric == F01HistoryMetric.TEMPERATURE) {
            F01TemperatureHistoryRules.parseTransportPacket(record) != null
        } else record.all(Char::isDigit)
    }

    fun isBatch(command: String, payload: String): Boolean =
        command in commands || (command == "1905" && payload.length > 15)

    fun decode(command: String, payload: String, lengthField: String): Batch? {
        val format = formats[command] ?: if (command == "1905") formats.getValue("1915") else return null
        // Example: two heart-rate records make a 28-character payload, a multiple of 14; 1360 caps
        // the total payload size.
        if (payload.isEmpty() || payload.length > 1360 || payload.length % format.recordLength != 0) return null
        val exactDeclared = if (command == "1905") {
            // 1905 may report the body length either with or without the command.
            val reported = F01DcFrameLengthPolicy.reportedLength(lengthField, command, payload)
            reported == payload.length || reported == command.length + payload.length
        } else {
            // Other commands need exactly three hex digits equal to the payload length, for
            // example 01C for that 28-character payload.
            lengthField.length == 3 && lengthField.toIntOrNull(16) == payload.length
        }
        if (!exactDeclared) return null
        return Batch(format, payload.chunked(format.recordLength))
    }

    fun isTransferTail(command: String): Boolean = command == "1303" || command == "1405"
}
