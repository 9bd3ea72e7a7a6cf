/*
 * A set of yes/no flags, one for each realtime measurement kind.
 */
package com.lormevia.app.lormevia_app

data class RwRealtimeCapabilities(
    val hr: Boolean,
    val spo2: Boolean,
    val bloodPressure: Boolean,
    val bloodSugar: Boolean,
    val hrv: Boolean,
    val pressure: Boolean
)
