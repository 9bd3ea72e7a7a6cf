/*
 * Turns battery query responses into a percent and a charging flag, returning null for anything
 * outside the accepted grammars.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

/** Battery response grammars. */
object F01BatteryPayloadParser {
    data class Reading(val percent: Int?, val charging: Boolean)

    fun decimal(payload: String): Int? =
        payload.trim().takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toIntOrNull()?.takeIf { it in 0..100 }

    fun query0506(payload: String): Reading? {
        val clean = payload.trim()
        // Codes 11 to 15 mean charging with no known percent; 26 means full and not charging.
        if (clean in setOf("11", "12", "13", "14", "15")) return Reading(null, true)
        if (clean == "26") return Reading(100, false)
        return decimal(clean)?.let { Reading(it, false) }
    }

    fun query0501(payload: String): Reading? {
        val clean = payload.trim().uppercase(Locale.ROOT)
        if (clean == "26") return Reading(100, false)
        val level = when {
            // All-digit strings match the decimal branch before the hex one, so 50 reads as 50,
            // while 3A reads as hex 58.
            clean.matches(Regex("[0-9]{3}[0-9A-F]{2}")) -> decimal(clean.take(3))
            clean.matches(Regex("[0-9]{1,3}")) -> decimal(clean)
            clean.matches(Regex("[0-9A-F]{2}")) -> clean.toIntOrNull(16)?.takeIf { it in 0..100 }
            else -> null
        }
        return level?.let {
            // Only the five-character form can set charging: 0851C gives 85 percent and charging.
            Reading(it, clean.matches(Regex("[0-9]{3}[0-9A-F]{2}")) && clean.takeLast(2) in setOf("1C", "01"))
        }
    }
}
