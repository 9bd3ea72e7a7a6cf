package com.example.blesdk.blering

/** 戒指主动推送的数据类型，code 为对应的 BleKey 编码 */
enum class DevicePushType(val code: Int) {
    POWER(0x203),
    RECORD_STATUS(0x802),
    TOUCH_EVENT(0x286),
    MUSLIM_COUNT(0x517)
}
