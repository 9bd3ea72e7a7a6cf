/*
 * Ties each history metric to a wire name, fragment and completion command codes and a progress
 * weight, and looks metrics up by those strings, returning null when none matches.
 */
package com.lormevia.app.lormevia_app

enum class F01HistoryMetric(
    val wireName: String,
    val fragmentCommand: String,
    val completionCommand: String,
    val progressWeight: Int,
) {
    HEART_RATE("heart_rate", "1105", "1106", 8),
    SPO2("spo2", "1205", "1206", 8),
    STEPS("steps", "1300", "1301", 12),
    SLEEP("sleep", "1400", "1401", 17),
    BLOOD_PRESSURE("blood_pressure", "1605", "1606", 10),
    TEMPERATURE("temperature", "1800", "1801", 10),
    STRESS("stress", "1905", "1906", 10);

    companion object {
        /**
         * Lookup maps are built once from entries, and each key here is unique.
         */
        private val byWireName = entries.associateBy { it.wireName }
        private val byFragmentCommand = entries.associateBy { it.fragmentCommand }
        private val byCompletionCommand = entries.associateBy { it.completionCommand }

        fun fromWireName(value: String): F01HistoryMetric? {
            return byWireName[value]
        }

        fun fromFragmentCommand(command: String): F01HistoryMetric? {
            // Unlisted commands fall back to F01BatchHistoryProtocol.format, taking its metric
            // when format returns non-null.
            return byFragmentCommand[command] ?: F01BatchHistoryProtocol.format(command)?.metric
        }

        fun fromCompletionCommand(command: String): F01HistoryMetric? {
            return byCompletionCommand[command]
        }
    }
}
