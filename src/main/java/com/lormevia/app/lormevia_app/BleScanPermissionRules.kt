package com.lormevia.app.lormevia_app

import android.os.Build

fun requiresLocationForBleScan(sdkInt: Int): Boolean {
    // Bluetooth LE scan results historically require location access on Android 6+.
    return sdkInt >= Build.VERSION_CODES.M
}

fun requiresFineLocationForBleScan(sdkInt: Int): Boolean {
    // From Android 10 a BLE scan needs fine location; coarse alone no longer suffices.
    return sdkInt >= Build.VERSION_CODES.Q
}
