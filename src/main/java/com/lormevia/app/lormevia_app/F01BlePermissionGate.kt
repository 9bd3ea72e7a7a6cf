/*
 * Builds a Snapshot of the Bluetooth adapter state, the BLE and location permissions, and whether
 * the location service is on. It then picks the first blocking reason in a fixed priority order,
 * and ready is true only when no reason applies. CONNECT checks only the adapter and the connect
 * permission. SCAN also checks the scan permission, the location permission and the location
 * service. asMap flattens the result into a string-keyed map.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Checks Bluetooth state and permissions before BLE scan or connect. */
internal object F01BlePermissionGate {
    enum class Operation { SCAN, CONNECT }

    data class Snapshot(
        val operation: Operation,
        val bluetoothEnabled: Boolean,
        val scanGranted: Boolean,
        val connectGranted: Boolean,
        val fineLocationGranted: Boolean,
        val coarseLocationGranted: Boolean,
        val locationEnabled: Boolean,
        val ready: Boolean,
        val blockingReason: String,
    ) {
        /**
         * The operation is written in lowercase, for example "scan".
         */
        fun asMap(): Map<String, Any> = mapOf(
            "operation" to operation.name.lowercase(),
            "bluetoothEnabled" to bluetoothEnabled,
            "scanGranted" to scanGranted,
            "connectGranted" to connectGranted,
            "fineLocationGranted" to fineLocationGranted,
            "coarseLocationGranted" to coarseLocationGranted,
            "locationEnabled" to locationEnabled,
            "ready" to ready,
            "blockingReason" to blockingReason,
        )
    }

    fun inspect(context: Context, operation: Operation = Operation.SCAN): Snapshot {
        val appContext = context.applicationContext
        // A missing service or adapter counts as disabled, which yields bluetooth_disabled.
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val bluetoothEnabled = adapter?.isEnabled == true
        // Below API level S these runtime permissions do not exist, so they are treated as
        // granted.
        val scanGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted(appContext, Manifest.permission.BLUETOOTH_SCAN)
        } else true
        val connectGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted(appContext, Manifest.permission.BLUETOOTH_CONNECT)
        } else true
        val fineLocationGranted = granted(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationGranted = granted(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
        // This is computed for both operations, but only a SCAN is blocked by it.
        val locationEnabled = BleScanEnvironment.locationEnabled(appContext)
        // Location is treated as granted when requiresLocationForBleScan reports no need at this
        // SDK level, when fine location is granted, or when coarse location is granted and
        // requiresFineLocationForBleScan does not demand fine.
        val locationGranted = !requiresLocationForBleScan(Build.VERSION.SDK_INT) ||
            fineLocationGranted ||
            (!requiresFineLocationForBleScan(Build.VERSION.SDK_INT) &&
                coarseLocationGranted)
        // The first failing check wins. For example, a disabled adapter with a denied scan
        // permission reports bluetooth_disabled. The connect permission is required for both
        // operations.
        val blockingReason = when {
            !bluetoothEnabled -> "bluetooth_disabled"
            !connectGranted -> "bluetooth_connect_permission_denied"
            operation == Operation.SCAN && !scanGranted -> "bluetooth_scan_permission_denied"
            operation == Operation.SCAN && !locationGranted -> "location_permission_denied"
            operation == Operation.SCAN && !locationEnabled -> "location_service_disabled"
            else -> ""
        }
        // An empty reason is the only way ready becomes true.
        return Snapshot(
            operation = operation,
            bluetoothEnabled = bluetoothEnabled,
            scanGranted = scanGranted,
            connectGranted = connectGranted,
            fineLocationGranted = fineLocationGranted,
            coarseLocationGranted = coarseLocationGranted,
            locationEnabled = locationEnabled,
            ready = blockingReason.isBlank(),
            blockingReason = blockingReason,
        )
    }

    /**
     * Runs the check against whatever context it is given; inspect passes the application context.
     */
    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
