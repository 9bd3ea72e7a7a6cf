/*
 * Reads an auto-detect settings reply into a RingAutoDetectSnapshot. It drops every non-digit
 * character, then reads the remaining digits at fixed 1-based positions.
 */
package com.lormevia.app.lormevia_app

import java.io.IOException

internal object F01AutoDetectSnapshotProtocol {
    /**
     * Equals the highest position read, 49, so every lookup falls inside the string.
     */
    const val MIN_SETTINGS_LENGTH = 49

    /**
     * 去掉非数字字符后按固定位置解析；位置均为 1 起算。
     */
    @Throws(IOException::class)
    fun parse(payload: String): RingAutoDetectSnapshot? {
        val normalized = payload.filter { it.isDigit() }
        // A shorter reply yields null rather than a partial snapshot.
        if (normalized.length < MIN_SETTINGS_LENGTH) return null
        return RingAutoDetectSnapshot(
            normalized.enabled(17),
            normalized.enabled(20),
            normalized.interval(21, 24),
            normalized.enabled(25),
            normalized.interval(26, 29),
            normalized.enabled(30),
            normalized.interval(31, 34),
            normalized.enabled(35),
            normalized.enabled(36),
            normalized.enabled(49),
            normalized.enabled(43),
        )
    }

    /**
     * A position holding anything but '1' reads as off.
     */
    private fun String.enabled(index: Int): Boolean = getOrNull(index - 1) == '1'

    private fun String.interval(start: Int, end: Int): Int {
        return substring(start - 1, end).toIntOrNull() ?: -1
    }
}
