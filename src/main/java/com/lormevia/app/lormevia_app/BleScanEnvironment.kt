/*
 * Decides whether a Bluetooth LE scan can run by checking runtime permissions and the system
 * location switch for the current API level. It also builds a one-line diagnostic string from the
 * same checks. The location rules come from requiresLocationForBleScan and
 * requiresFineLocationForBleScan, so permissionsGranted and locationEnabled follow those rules
 * together.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

object BleScanEnvironment {
    private fun granted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun permissionsGranted(context: Context): Boolean {
        val sdkInt = Build.VERSION.SDK_INT

        val fineLocation = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocation = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationPermissionSatisfied = if (!requiresLocationForBleScan(sdkInt)) {
            true
        } else {
            // On Android 6 through 9, coarse location is enough. From Android 10 only fine
            // location counts, so coarse-only on API 29 yields false.
            fineLocation || (!requiresFineLocationForBleScan(sdkInt) && coarseLocation)
        }

        val scanConnectPermissionsSatisfied = if (sdkInt < Build.VERSION_CODES.S) {
            true
        } else {
            granted(context, Manifest.permission.BLUETOOTH_SCAN) &&
                granted(context, Manifest.permission.BLUETOOTH_CONNECT)
        }

        return locationPermissionSatisfied && scanConnectPermissionsSatisfied
    }

    fun locationEnabled(context: Context): Boolean {
        // Below Android 6 the location switch is not checked. A missing LocationManager, or any
        // exception while reading the switch, reports false.
        if (!requiresLocationForBleScan(Build.VERSION.SDK_INT)) return true
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
            // Before Android 9 there is no single switch to read, so location counts as on when
            // either the GPS or network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.isLocationEnabled
            } else {
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) {
            false
        }
    }

    fun diagnostic(context: Context): String {
        val sdkInt = Build.VERSION.SDK_INT
        val fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val scan = granted(context, Manifest.permission.BLUETOOTH_SCAN)
        val connect = granted(context, Manifest.permission.BLUETOOTH_CONNECT)
        // neverForLocation is a fixed literal. Scan and connect are reported on every API level,
        // while permissionsGranted uses them only from Android 12.
        return "sdk=$sdkInt neverForLocation=false fine=$fine coarse=$coarse " +
            "scan=$scan connect=$connect locationEnabled=${locationEnabled(context)} " +
            "permissionsGranted=${permissionsGranted(context)}"
    }
}
