package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothGattCharacteristic
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import java.util.UUID

/** A 16-bit uuid on the Bluetooth base, as the F01 ring's DC00, DC01 and DC02. */
fun bleUuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

/** A fake F01 ring offering service DC00 with DC01 (write, notify) and DC02 (notify). */
fun f01Ring(address: String): FakeRingDevice = FakeRingDevice(address).apply {
    services = listOf(
        FakeRingDevice.Service(
            bleUuid("dc00"),
            listOf(
                FakeRingDevice.Characteristic(
                    bleUuid("dc01"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                ),
                FakeRingDevice.Characteristic(bleUuid("dc02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY),
            ),
        ),
    )
}

/** The runtime is process-wide: each test starts with a fresh controller, as a new process would. */
fun freshSxrRuntime() {
    NativeBleRuntime::class.java.getDeclaredField("sxrInstance").apply { isAccessible = true }.set(null, null)
}
