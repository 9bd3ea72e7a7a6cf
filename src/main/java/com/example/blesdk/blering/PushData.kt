package com.example.blesdk.blering

data class PushData(
    /** 推送的数据类型，决定 value 的具体解析方式 */
    val type: DevicePushType,
    /** 原始数据载荷，需根据 type 将其转换为具体数据结构 */
    val value: Any,
    /** 设备推送时携带的时间戳 */
    val timestamp: Long
)
