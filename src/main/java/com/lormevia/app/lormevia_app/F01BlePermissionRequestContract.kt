/*
 * Builds the runtime permission list for a BLE operation on a given SDK level: BLUETOOTH_CONNECT
 * from Android 12 (S) on, plus BLUETOOTH_SCAN and both location permissions only for scans.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.os.Build

internal fun f01BlePermissionsFor(
    operation: F01BlePermissionGate.Operation,
    sdkInt: Int,
): Array<String> = buildList {
    if (sdkInt >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
        if (operation == F01BlePermissionGate.Operation.SCAN) {
            add(Manifest.permission.BLUETOOTH_SCAN)
        }
    }
    // On API 31 a SCAN yields four entries (connect, scan, coarse, fine) and any other operation
    // only connect; between M and S a scan yields just the two location permissions, and below M
    // it yields none.
    if (operation == F01BlePermissionGate.Operation.SCAN && sdkInt >= Build.VERSION_CODES.M) {
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}.toTypedArray()
