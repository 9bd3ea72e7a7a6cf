/*
 * Scales a raw temperature by its magnitude, so 3650 and 365 both give 36.5; results outside
 * 20..50 become null.
 */
package com.lormevia.app.lormevia_app.sr09

fun normalizeSr09Temperature(raw: Int): Double? {
    if (raw <= 0) return null
    val candidate = when {
        raw >= 1000 -> raw / 100.0
        raw < 100 -> raw.toDouble()
        else -> raw / 10.0
    }
    return candidate.takeIf { it in 20.0..50.0 }
}
