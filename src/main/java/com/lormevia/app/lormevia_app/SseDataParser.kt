package com.lormevia.app.lormevia_app

/** Collects SSE `data:` lines and emits them joined once a blank line ends the event. */
class SseDataParser {
    private val data = mutableListOf<String>()

    fun accept(line: String): String? {
        if (line.isEmpty()) return takeEvent()
        // Only data fields are kept, minus the prefix and leading spaces. Other fields and
        // comments are ignored.
        if (line.startsWith("data:")) data += line.substring(5).trimStart()
        return null
    }

    /**
     * Flushes a last event that had no closing blank line.
     */
    fun finish(): String? = takeEvent()

    private fun takeEvent(): String? {
        if (data.isEmpty()) return null
        // Multiple lines join with newlines: "data: a", "data: b", "" yields "a\nb".
        return data.joinToString("\n").also { data.clear() }
    }
}
