/*
 * Recovers one temperature reading from one journal line. The line must be an uplink record for
 * the given device that was received on the given local day. It must carry a DC…LT frame of type
 * 1800 or 1802 whose two-digit length equals the payload length. A timestamped packet is dated in
 * that day's year and must fall on that same day. Otherwise only an 1802 payload is accepted, read
 * by F01TemperatureMeasurementParser and stamped with the receive time.
 */
package com.lormevia.app.lormevia_app

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

object F01TemperatureJournalRecovery {
    /**
     * The groups are the epoch-millisecond receive time, the device token and the raw frame text.
     */
    internal val uplink = Regex("""^(\d+) \| F01_UPLINK device=(\S+) .*?raw=(\S+)$""")
    private val frame = Regex("""^DC(\d{2})02(1800|1802)(.*?)LT$""", RegexOption.IGNORE_CASE)

    fun parse(line: String, deviceId: String, day: LocalDate, zone: ZoneId): F01RecoveredTemperature? {
        val m = uplink.matchEntire(line) ?: return null
        if (!m.groupValues[2].equals(deviceId, ignoreCase = true)) return null
        val receivedAt = m.groupValues[1].toLongOrNull() ?: return null
        if (Instant.ofEpochMilli(receivedAt).atZone(zone).toLocalDate() != day) return null
        val f = frame.matchEntire(m.groupValues[3]) ?: return null
        val payload = f.groupValues[3]
        // The declared length counts payload characters, so "DC05…" needs exactly five characters
        // between the type and "LT".
        if (f.groupValues[1].toIntOrNull() != payload.length) return null
        val type = f.groupValues[2]

        val packet = F01TemperatureHistoryRules.parseTransportPacket(payload)
        if (packet != null) {
            // The packet parser allows day 31 in any month, so impossible dates such as February
            // 30 make LocalDateTime.of throw, and the line is dropped.
            val sampledAt = try {
                LocalDateTime.of(day.year, packet.month, packet.day, packet.hour, packet.minute).atZone(zone)
            } catch (e: Exception) {
                return null
            }
            // A packet whose month and day differ from the requested day is rejected even though
            // its receive time matched.
            if (sampledAt.toLocalDate() != day) return null
            return F01RecoveredTemperature(sampledAt.toInstant().toEpochMilli(), packet.celsius, receivedAt, type)
        }

        // Without a timestamped packet only 1802 frames count; they are stamped with the receive time.
        if (type != "1802") return null
        val parsed = F01TemperatureMeasurementParser.parse(payload)
        if (parsed !is F01TemperatureMeasurementParser.Result.Value) return null
        return F01RecoveredTemperature(receivedAt, parsed.celsius, receivedAt, type)
    }
}
