/*
 * Trigger sources that the session gate accepts 0502 requests from.
 */
package com.lormevia.app.lormevia_app

internal enum class F01Command0502Origin {
    CONNECT_READY,
    COLD_START,
    FOREGROUND_RESUME,
    BACKGROUND_SYNC,
    USER_GLOBAL_CONFIG,
    USER_METRIC_CONFIG,
}
