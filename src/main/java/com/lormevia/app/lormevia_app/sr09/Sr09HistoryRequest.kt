/*
 * Describes one history fetch for a kind and day, mapping the kind to a request code, metric names
 * and the callback types that count as data or as end.
 */
package com.lormevia.app.lormevia_app.sr09

data class Sr09HistoryRequest(
    val kind: Sr09HistoryKind,
    val day: Int,
) {
    val requestType: Int
        get() = when (kind) {
            Sr09HistoryKind.ACTIVITY -> 1
            Sr09HistoryKind.HEART_RATE -> 2
            Sr09HistoryKind.TEMPERATURE -> 12
            Sr09HistoryKind.SPO2 -> 100
        }

    val metrics: List<String>
        get() = when (kind) {
            Sr09HistoryKind.ACTIVITY -> listOf("steps", "sleep")
            Sr09HistoryKind.HEART_RATE -> listOf("heart_rate")
            Sr09HistoryKind.TEMPERATURE -> listOf("temperature")
            Sr09HistoryKind.SPO2 -> listOf("spo2")
        }

    /**
     * ACTIVITY, for example, gives "steps+sleep".
     */
    val label: String
        get() = metrics.joinToString("+")

    /**
     * SPO2 matches no callback type here, so it never accepts data.
     */
    fun acceptsDataType(callbackType: Int): Boolean = when (kind) {
        Sr09HistoryKind.ACTIVITY -> callbackType == 1 || callbackType == 2
        Sr09HistoryKind.HEART_RATE -> callbackType == 3
        Sr09HistoryKind.TEMPERATURE -> callbackType == 12
        Sr09HistoryKind.SPO2 -> false
    }

    fun acceptsEndType(callbackType: Int): Boolean = when (kind) {
        Sr09HistoryKind.ACTIVITY -> callbackType == 1 || callbackType == 2
        // Heart rate ends on type 2 or 3, but only type 3 is accepted as data.
        Sr09HistoryKind.HEART_RATE -> callbackType == 2 || callbackType == 3
        Sr09HistoryKind.TEMPERATURE -> callbackType == 12
        Sr09HistoryKind.SPO2 -> false
    }
}
