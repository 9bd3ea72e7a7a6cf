/*
 * Cleans battery percentages so that a stray zero or an out-of-range value does not replace a good
 * reading.
 */
@file:JvmName("BatteryStateRulesKt")

package com.lormevia.app.lormevia_app

fun stabilizeReportedBatteryPercent(
    incoming: Int?,
    previous: Int?,
    charging: Boolean,
): Int? {
    val normalizedIncoming = incoming?.coerceIn(0, 100) ?: return previous
    val normalizedPrevious = previous?.takeIf { it in 0..100 }
    // Incoming values are clamped first, so 120 becomes 100. A zero while not charging after 40
    // keeps 40, but while charging a zero is accepted. A null incoming value returns previous
    // unchanged.
    return if (normalizedIncoming == 0 && normalizedPrevious != null && normalizedPrevious > 0 && !charging) {
        normalizedPrevious
    } else {
        normalizedIncoming
    }
}

fun resolveDisplayBatteryPercent(current: Int?, remembered: Int?): Int? {
    val normalizedCurrent = current?.takeIf { it in 0..100 }
    val normalizedRemembered = remembered?.takeIf { it in 0..100 }
    return when {
        normalizedCurrent == null -> normalizedRemembered
        normalizedCurrent == 0 && normalizedRemembered != null && normalizedRemembered > 0 -> normalizedRemembered
        else -> normalizedCurrent
    }
}

/**
 * An out-of-range raw value falls back to the previous one if that is in range, and otherwise
 * gives null.
 */
fun resolveRwBatteryPercent(rawBattery: Int?, previousBattery: Int?): Int? {
    return rawBattery?.takeIf { it in 0..100 } ?: previousBattery?.takeIf { it in 0..100 }
}

fun isValidRwBatteryReading(rawBattery: Int?): Boolean {
    return rawBattery in 0..100
}
