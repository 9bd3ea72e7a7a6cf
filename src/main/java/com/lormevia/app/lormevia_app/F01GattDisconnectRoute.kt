package com.lormevia.app.lormevia_app

/**
 * The order of checks in resolveGattDisconnectRoute decides which route wins.
 */
internal enum class F01GattDisconnectRoute {
    IGNORE_FINALIZED_ATTEMPT,
    OTA_MODE_SWITCH,
    CONNECT_ATTEMPT_FAILED,
    NORMAL_DISCONNECT,
}
