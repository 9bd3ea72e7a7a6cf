package com.lormevia.app.lormevia_app

/** 设备的当前状态（名称、电量、佩戴、固件版本）。 */
internal data class SxrDeviceState(
    val id: String,
    var name: String = "未知设备",
    var modelCode: String = "",
    var addressHint: String = "",
    var batteryPercent: Int? = null,
    var batteryCharging: Boolean = false,
    var measurementCharging: Boolean = false,
    var notWorn: Boolean = false,
    var notWornAtMs: Long = 0L,
    var firmwareVersion: String = "—",
)
