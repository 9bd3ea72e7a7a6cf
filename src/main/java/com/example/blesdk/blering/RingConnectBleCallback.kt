/*
 * Receives the ring connection lifecycle: connecting, connected, failure with a RingBleError
 * reason, and the supported function menu, with a device argument that may be null.
 */
package com.example.blesdk.blering

import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.bean.function.SupportMenuBean

interface RingConnectBleCallback {
    /** 正在连接 */
    fun onRingConnecting(device: BleDevice?)

    /** 连接完成，设备可进行通信 */
    fun onRingConnected(device: BleDevice?)

    /** 连接失败，reason 为失败原因 */
    fun onRingConnectFailed(device: BleDevice?, reason: RingBleError)

    /** 返回设备支持的功能菜单 */
    fun onRingDidFunctionMenu(device: BleDevice?, supportMenuBean: SupportMenuBean)
}
