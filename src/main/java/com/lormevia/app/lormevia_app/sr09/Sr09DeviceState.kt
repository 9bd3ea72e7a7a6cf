/*
 * Mutable per-device connection snapshot keyed by id; address defaults to id, and batteryPercent
 * stays null until set.
 */
package com.lormevia.app.lormevia_app.sr09

data class Sr09DeviceState(
    val id: String,
    var name: String = "SR09",
    var address: String = id,
    var rssi: Int = 0,
    var connected: Boolean = false,
    var busy: Boolean = false,
    var status: String = "disconnected",
    var batteryPercent: Int? = null,
    var batteryCharging: Boolean = false,
    var firmwareVersion: String = "-",
)
