/*
 * Turns a fixed-format text frame into hourly step evidence and chooses which of two evidence
 * records for one slot to keep. parse returns null on any mismatch or out-of-range field. merge
 * prefers the record received later, except in the current hour.
 */
package com.lormevia.app.lormevia_app

import java.time.LocalDate
import java.time.ZoneId

object F01StepsEvidence {
    private val frame = Regex("^DC1902(1300|1303)([0-9]{19})LT$")

    fun parse(raw: String, receivedAtMs: Long): F01StepsHourEvidence? {
        return try {
            val match = frame.matchEntire(raw) ?: return null
            // For example, a body whose digits 3–18 read "2024030514000042" gives 2024-03-05, hour
            // 14, sequence 42. The first three digits are ignored.
            val body = match.groupValues[2]
            val year = body.substring(3, 7).toInt()
            val month = body.substring(7, 9).toInt()
            val day = body.substring(9, 11).toInt()
            val hour = body.substring(11, 13).toInt()
            val sequence = body.substring(13).toInt()
            // Invalid month or day throws DateTimeException, a RuntimeException, which is caught
            // below as null.
            val date = LocalDate.of(year, month, day)
            if (date.year !in 2020..2099 || hour !in 0..23 || sequence !in 0..250_000 || receivedAtMs <= 0L) {
                return null
            }
            // Uses the device's zone, so the same frame yields different epoch seconds on devices
            // set to different zones.
            val hourStartSec = date.atTime(hour, 0)
                .atZone(ZoneId.systemDefault())
                .toEpochSecond()
            F01StepsHourEvidence(
                hourStartSec,
                sequence,
                receivedAtMs,
                match.groupValues[1],
            )
        } catch (_: RuntimeException) {
            null
        }
    }

    fun merge(
        previous: F01StepsHourEvidence?,
        incoming: F01StepsHourEvidence,
        currentHourSec: Long,
    ): F01StepsHourEvidence {
        if (previous == null) return incoming
        // Equal receive times fall through, so the incoming record wins a tie.
        if (incoming.receivedAtMs < previous.receivedAtMs) return previous
        // In the current hour, an already-held "1303" record is not replaced by a later "1300"
        // one.
        if (
            incoming.hourStartSec == currentHourSec &&
            previous.command == "1303" &&
            incoming.command == "1300"
        ) {
            return previous
        }
        return incoming
    }
}
