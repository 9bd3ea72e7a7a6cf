/*
 * Wraps the default BluetoothAdapter to check bonds, list bonded devices, start or remove a bond,
 * and read the local time zone offset. Each call fetches the adapter afresh and keeps no state.
 */
package com.example.blesdk.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.util.Log
import com.example.blesdk.internal.obfuscated.XjLogger
import java.lang.reflect.InvocationTargetException
import java.util.TimeZone

object BlueToothUtils {
    /**
     * 检查设备是否存在于已配对列表中
     * @param device 要检查的BluetoothDevice对象
     * @return 如果设备已配对返回true，否则返回false
     */
    fun isDeviceBounded(device: BluetoothDevice): Boolean {
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        var isHaveDevice = false
        val devices = bluetoothAdapter.bondedDevices
        if (devices.size > 0) {
            for (pairedDevice in devices) {
                // A match requires both the name and the address to equal those of the bonded
                // device.
                if (pairedDevice.name == device.name &&
                    pairedDevice.address == device.address
                ) {
                    isHaveDevice = true
                    break
                }
            }
        }
        return isHaveDevice
    }

    fun isDeviceBounded(deviceMac: String): Boolean {
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        var isHaveDevice = false
        val devices = bluetoothAdapter.bondedDevices
        if (devices.size > 0) {
            for (pairedDevice in devices) {
                // Compares by address alone, as an exact string match.
                if (pairedDevice.address == deviceMac) {
                    isHaveDevice = true
                    break
                }
            }
        }
        return isHaveDevice
    }

    /**
     * 判断是不是合法的设备
     * @param deviceName 设备名称
     * @return 设备名称非空时返回true
     */
    fun isLegalDevice(deviceName: String?): Boolean {
        // Null or empty names are rejected; blank names such as a single space pass.
        return deviceName != null && deviceName.length != 0
    }

    /**
     * 获取配对设备列表
     * @return 已配对且名称不为空的设备List，蓝牙未开启或无设备时返回空列表
     */
    fun getBondedDevice(): MutableList<BluetoothDevice?> {
        val bluetoothDevicesList: MutableList<BluetoothDevice?> = ArrayList<BluetoothDevice?>()
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A disabled adapter yields an empty list.
        if (bluetoothAdapter.isEnabled) {
            val devices = bluetoothAdapter.bondedDevices
            if (devices.size > 0) {
                for (bluetoothDevice in devices) {
                    // Skips devices already in the list and devices that have no name.
                    if (bluetoothDevicesList.indexOf(bluetoothDevice) == -1) {
                        if (bluetoothDevice.name != null) {
                            bluetoothDevicesList.add(bluetoothDevice)
                        }
                    }
                }
            }
        }
        return bluetoothDevicesList
    }

    /**
     * Type 1 starts bonding and type 2 removes a bond; any other value returns false. The log
     * entry is written before the enabled check, so it appears even when the call returns false.
     */
    fun createOrRemoveBond(type: Int, mac: String): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(mac)
        Log.e("RWSDK", "createOrRemoveBond222 $device")
        XjLogger.write(
            XjLogger.bluetoothTag,
            "BlueToothUtils",
            if (type == 1) "发起配对" else "发起取消配对"
        )
        if (!adapter.isEnabled) {
            return false
        }
        if (type == 1) {
            try {
                // Dual-mode devices are bonded through the createBond overload that takes a
                // transport, forcing classic BR/EDR; true is returned once the call is made,
                // whatever that call returned.
                if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    val method = BluetoothDevice::class.java.getMethod("createBond", Int::class.javaPrimitiveType)
                    method.invoke(device, BluetoothDevice.TRANSPORT_BREDR)
                    return true
                } else {
                    return device.createBond()
                }
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
            // Any reflection failure is printed and reported as false.
            return false
        }
        if (type != 2) {
            return false
        }
        try {
            val method = BluetoothDevice::class.java.getMethod("removeBond")
            // removeBond is reached by reflection, and its own return value is not checked.
            method.invoke(device)
            return true
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return false
    }

    fun getTimeZone(): Double {
        // Gives the offset in hours at the current moment, daylight saving included: +05:30 gives
        // 19800000 ms / 3600000 = 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()).toDouble() / (60 * 60 * 1000)
    }
}
