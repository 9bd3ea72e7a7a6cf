package com.lormevia.app.lormevia_app.start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * A plain fake BLE device (a ring or the companion) under Robolectric's Bluetooth shadows. It
 * appears in LE scans with the name, address and advert data it is given, accepts a GATT
 * connection and offers the services it is given, records every write, and sends the
 * notification bytes it is given. It computes nothing: every byte comes from the caller.
 */
class FakeRingDevice(val address: String) {

    class Characteristic(val uuid: UUID, val properties: Int)

    class Service(val uuid: UUID, val characteristics: List<Characteristic>)

    class Write(val characteristic: UUID, val bytes: ByteArray)

    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    /** Services offered to the next GATT connection. */
    var services: List<Service> = emptyList()

    /** Every characteristic write, in order. */
    val writes = mutableListOf<Write>()

    /** Called after each recorded write; a test or the start answers from here. */
    var onWrite: ((Write) -> Unit)? = null

    var gatt: BluetoothGatt? = null
        private set
    private var appCallback: BluetoothGattCallback? = null

    init {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /**
     * Advertises with a scan record built from the parts: name (AD 0x09), 128-bit service uuids
     * (AD 0x07) and manufacturer data (AD 0xFF, company id low byte first, then the bytes).
     */
    fun advertise(
        name: String?,
        manufacturerData: Map<Int, ByteArray> = emptyMap(),
        serviceUuids: List<UUID> = emptyList(),
        rssi: Int = -50
    ) {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 1, 6))
        if (name != null) {
            val bytes = name.toByteArray()
            out.write(bytes.size + 1)
            out.write(0x09)
            out.write(bytes)
        }
        if (serviceUuids.isNotEmpty()) {
            out.write(serviceUuids.size * 16 + 1)
            out.write(0x07)
            for (uuid in serviceUuids) {
                val bytes = ByteArray(16)
                for (i in 0 until 8) {
                    bytes[i] = (uuid.leastSignificantBits ushr (8 * i)).toByte()
                    bytes[8 + i] = (uuid.mostSignificantBits ushr (8 * i)).toByte()
                }
                out.write(bytes)
            }
        }
        for ((company, data) in manufacturerData) {
            out.write(data.size + 3)
            out.write(0xFF)
            out.write(company and 0xFF)
            out.write((company shr 8) and 0xFF)
            out.write(data)
        }
        advertise(name, out.toByteArray(), rssi)
    }

    /** Advertises the given raw scan record. */
    fun advertise(name: String?, scanRecord: ByteArray, rssi: Int = -50) {
        if (name != null) shadowOf(device).setName(name)
        @Suppress("DEPRECATION")
        val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        for (callback in scanner.scanCallbacks.toList()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun accept(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        for (service in services) {
            val gattService = BluetoothGattService(service.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            for (c in service.characteristics) {
                val characteristic = BluetoothGattCharacteristic(
                    c.uuid, c.properties,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                val notifyMask = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
                if (c.properties and notifyMask != 0) {
                    characteristic.addDescriptor(
                        BluetoothGattDescriptor(
                            CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                        )
                    )
                    shadow.allowCharacteristicNotification(characteristic)
                }
                gattService.addCharacteristic(characteristic)
            }
            shadow.addDiscoverableService(gattService)
        }
        val callback = shadow.gattCallback
        appCallback = callback
        shadow.gattCallback = Recorder(callback)
        gatt = newGatt
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    /** Sends a notification on the given characteristic, or on the first one that notifies. */
    fun notify(bytes: ByteArray, characteristic: UUID? = null) {
        val g = gatt ?: error("no GATT connection")
        val c = g.services.flatMap { it.characteristics }.first {
            if (characteristic != null) {
                it.uuid == characteristic
            } else {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            }
        }
        @Suppress("DEPRECATION")
        c.value = bytes
        appCallback?.onCharacteristicChanged(g, c, bytes)
    }

    /** Drops the link from the device side. */
    fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private inner class Recorder(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // the system's GATT connection state follows the link
            val manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)
            shadowOf(manager).addDevice(BluetoothProfile.GATT, newState, device)
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) = app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val write = Write(characteristic.uuid, characteristic.value?.copyOf() ?: ByteArray(0))
            writes.add(write)
            app.onCharacteristicWrite(gatt, characteristic, status)
            onWrite?.invoke(write)
        }
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
