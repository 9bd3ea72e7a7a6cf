/*
 * Opens and tears down LE GATT connections. connect resolves the device by address, starts
 * connectGatt over TRANSPORT_LE and logs how long that call took, while close disconnects and
 * closes a handle and logs either outcome. The class keeps no connection state, so callers hold
 * the returned BluetoothGatt and pass it back to close.
 */
package com.lormevia.app.lormevia_app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context

@SuppressLint("MissingPermission")
class F01BleTransport(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    fun connect(
        adapter: BluetoothAdapter,
        deviceId: String,
        autoConnect: Boolean,
        callback: BluetoothGattCallback,
    ): BluetoothGatt {
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        val remoteDevice = adapter.getRemoteDevice(deviceId)
        val startedAt = System.currentTimeMillis()
        // A null from connectGatt is turned into an IllegalStateException by error, so callers get
        // a non-null handle or an exception.
        val gatt = remoteDevice
            .connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
            ?: error("connectGatt returned null")
        // Measures only how long connectGatt took to return, not the time until the link is
        // established.
        val connectMs = System.currentTimeMillis() - startedAt
        log("transport_connect_requested id=$deviceId autoConnect=$autoConnect elapsedMs=$connectMs")
        return gatt
    }

    fun close(gatt: BluetoothGatt?, reason: String) {
        if (gatt == null) return
        // Any exception from disconnect or close is caught and logged with just its class name, so
        // close never throws to its caller.
        runCatching {
            gatt.disconnect()
            gatt.close()
            log("transport_closed id=${gatt.device?.address.orEmpty()} reason=$reason")
        }.onFailure {
            log("transport_close_failed reason=$reason type=${it::class.java.simpleName}")
        }
    }
}
