/*
 * Allows the BLE service to start at launch always below Android 12, otherwise only when scan and
 * connect are both granted.
 */
package com.lormevia.app.lormevia_app

import android.os.Build

object BleLaunchGuards {
    fun shouldStartBleServiceOnLaunch(
        sdkInt: Int = Build.VERSION.SDK_INT,
        scanGranted: Boolean,
        connectGranted: Boolean,
    ): Boolean {
        // Android 12 introduced nearby-device runtime permissions.
        if (sdkInt < Build.VERSION_CODES.S) return true
        return scanGranted && connectGranted
    }
}
