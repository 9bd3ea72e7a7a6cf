/*
 * Identifies a recovery attempt; matches needs identical fields and a positive
 * connectionSessionId.
 */
package com.lormevia.app.lormevia_app

data class F01SleepRecoveryContext(val connectionSessionId: Long, val historyGeneration: Long, val todayNight: Long) {
    fun matches(current: F01SleepRecoveryContext): Boolean = this == current && connectionSessionId > 0
}
