/*
 * Holds one device's mutable connection, battery and firmware snapshot under a fixed id. Because
 * it is a data class, equality and copy include every field.
 */
package com.lormevia.app.lormevia_app

data class RwDeviceState(
    val id: String,
    var name: String = "SY02",
    var addressHint: String = "",
    var batteryPercent: Int? = null,
    var batteryCharging: Boolean = false,
    var firmwareVersion: String = "-",
    var connected: Boolean = false,
    var busy: Boolean = false,
    var status: String = "disconnected",
    var bleMac: String? = null,
    var bleDeviceId: String? = null,
    var rawDataFlag: String? = null,
    var batterySource: String = "",
    var batteryUpdatedAtMs: Long = 0L
)
