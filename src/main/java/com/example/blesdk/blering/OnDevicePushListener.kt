package com.example.blesdk.blering

fun interface OnDevicePushListener {
    /** 在收到设备 PUSH 数据时触发，data 为具体的推送类型与对应数值 */
    fun onPush(data: PushData)
}
