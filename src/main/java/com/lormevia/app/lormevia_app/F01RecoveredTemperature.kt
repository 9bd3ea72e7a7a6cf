/*
 * Holds one temperature reading with its timestamps and exports it as a map, where the command is
 * stored under "source".
 */
package com.lormevia.app.lormevia_app

data class F01RecoveredTemperature(
    val tsMillis: Long,
    val celsius: Double,
    val receivedAtMs: Long,
    val command: String
) {
    fun asMap(): Map<String, Any> = mapOf(
        "ts" to tsMillis,
        "celsius" to celsius,
        "receivedAtMs" to receivedAtMs,
        "source" to command
    )
}
