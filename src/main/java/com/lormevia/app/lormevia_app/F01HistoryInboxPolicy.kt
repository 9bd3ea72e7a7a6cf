package com.lormevia.app.lormevia_app

object F01HistoryInboxPolicy {
    private val fragmentCommands = setOf("1105", "1205", "1300", "1400", "1605", "1800", "1905") +
        F01BatchHistoryProtocol.commands
    private val automaticSnapshotCommands = setOf("1104", "1204", "1604", "1904")

    /**
     * Command is trimmed and uppercased before matching; automatic snapshots always journal, other
     * listed commands only when their payload qualifies, and unlisted commands never do.
     */
    fun shouldJournal(command: String, payload: String): Boolean = when (val normalized = command.trim().uppercase()) {
        in automaticSnapshotCommands -> true
        in fragmentCommands -> shouldAckHistoryDataFragment(normalized, payload)
        "1303" -> payload.isNotBlank()
        "1402" -> shouldPersistSleepQueryPayload(normalized, payload)
        "1802" -> F01TemperatureMeasurementParser.parse(payload) is F01TemperatureMeasurementParser.Result.Value
        else -> false
    }

    /**
     * Unrecognized commands map to "unknown" rather than throwing.
     */
    fun metricFor(command: String): String = when (command.trim().uppercase()) {
        "1104", "1105", "1115" -> "heart_rate"
        "1204", "1205", "1215" -> "spo2"
        "1300", "1303", "1310" -> "steps"
        "1400", "1402" -> "sleep"
        "1604", "1605", "1615" -> "blood_pressure"
        "1800", "1802", "1810" -> "temperature"
        "1904", "1905", "1915" -> "stress"
        else -> "unknown"
    }
}

/**
 * A history fragment carries data unless its payload is blank or "0", the empty frame that
 * F01FlashHistoryHandler passes on without an ack.
 */
internal fun shouldAckHistoryDataFragment(command: String, payload: String): Boolean {
    val trimmed = payload.trim()
    return trimmed.isNotEmpty() && trimmed != "0"
}

/** An empty 1402 answer means the ring holds no sleep, so only a 1402 with data is kept. */
internal fun shouldPersistSleepQueryPayload(command: String, payload: String): Boolean =
    command == "1402" && shouldAckHistoryDataFragment(command, payload)
