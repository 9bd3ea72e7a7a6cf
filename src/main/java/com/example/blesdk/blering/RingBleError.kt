package com.example.blesdk.blering

enum class RingBleError {
    /** 操作超时 */
    TIMEOUT,

    /** Android 原生层报错 133 */
    GATT_133,

    /** Android 原生层报错 62 */
    GATT_62,

    /** Android 原生层报错 8 */
    GATT_8,

    /** 本端主动断开 */
    MANUAL_DISCONNECT,

    /** 无法识别的异常原因 */
    UNKNOWN,

    /** 连接已断开 */
    DISCONNECTED,

    /** 连接超时 */
    CONNECT_TIMEOUT,

    /** Android 原生层其他 GATT 错误码 */
    GATT_ERROR,

    /** 蓝牙不可用 / 未开启 */
    BLUETOOTH_DISABLED,

    /** 设备地址无效 */
    INVALID_ADDRESS,

    /** 当前设备不可连接 */
    CONNECT_UNAVAILABLE,

    /** 无法发起连接 */
    CONNECT_START_FAILED,

    /** 启动服务发现失败 */
    DISCOVER_START_FAILED,

    /** 服务发现失败 */
    DISCOVER_FAILED,

    /** 发现服务超时 */
    DISCOVER_TIMEOUT,

    /** 未找到必需的服务 */
    SERVICE_MISSING,

    /** 必需服务不完整 */
    REQUIRED_SERVICE_INCOMPLETE,

    /** 未找到 notify 特征值 */
    NOTIFY_CHARACTERISTIC_MISSING,

    /** 未找到 notify 特征值的 CCCD 描述符 */
    NOTIFY_CCCD_MISSING,

    /** 本地开启 notify 失败 */
    NOTIFY_LOCAL_ENABLE_FAILED,

    /** notify 描述符写入启动失败 */
    NOTIFY_DESCRIPTOR_START_FAILED,

    /** notify 描述符写入失败 */
    NOTIFY_DESCRIPTOR_FAILED,

    /** CCCD 写入超时 */
    NOTIFY_DESCRIPTOR_TIMEOUT,

    /** GATT 操作超时 */
    GATT_IO_TIMEOUT,

    /** 蓝牙栈 GATT 缓存受限 */
    BLUETOOTH_GATT_CACHE_RESTRICTED,

    /** 密码验证失败 */
    PASSWORD_AUTH_FAILED
}
