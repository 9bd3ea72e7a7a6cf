package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Process
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback

/**
 * Receives the SDK's connection, health-sync and scan callbacks. The delayed probe timeouts run on
 * mainHandler.
 */
class RwBleController(
    private val context: Context,
    internal val mainHandler: Handler
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {

    @Volatile private var activeConnectUserInitiated: Boolean = false
    @Volatile private var connectInFlight: Boolean = false
    /**
     * Only ever incremented, by invalidateConnectionEpoch.
     */
    @Volatile private var connectionEpoch: Long = 0L
    @Volatile private var readyConnectionEpoch: Long = 0L
    @Volatile private var transportConnected: Boolean = false
    @Volatile private var postConnectReady: Boolean = false
    @Volatile private var postConnectReadyGateEpoch: Long = 0L
    /**
     * Incremented on every invalidation. Equality with a saved copy shows no invalidation has
     * happened since.
     */
    @Volatile private var postConnectReadyToken: Int = 0
    @Volatile private var connectionWatchdogToken: Int = 0
    @Volatile private var syncSessionId: Int = 0
    @Volatile private var sy02SyncRecoveryReconnect: Boolean = false
    @Volatile private var lastDisconnectAtMs: Long = 0L
    @Volatile private var lastDisconnectReason: String? = null

    private var currentDevice: BleDevice? = null

    private var currentDeviceId: String? = null
    @Volatile private var sy02GattProbe: BluetoothGatt? = null
    @Volatile private var sy02GattProbeToken: Int = 0

    private fun startSy02NativeGattProbe(
        mac: String?,
        reason: String,
        durationMs: Long
    ) {
        val normalizedMac = normalizedMacOrNull(mac)
        if (normalizedMac == null) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to mac.orEmpty(),
                    "result" to "invalid_address",
                    "reason" to reason
                )
            )
            return
        }

        // The permission is checked before any adapter call. A missing grant is recorded as a
        // SecurityException result even though no call was attempted.
        if (!hasBluetoothConnectPermission()) {
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "SecurityException",
                    "permission" to "BLUETOOTH_CONNECT"
                )
            )
            return
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter: BluetoothAdapter? = manager?.adapter
        // A missing adapter and a disabled adapter are both recorded as STATE_OFF.
        if (adapter == null || !adapter.isEnabled) {
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "BluetoothAdapter.STATE_OFF"
                )
            )
            return
        }

        // The token is bumped before the old probe is torn down, so any timeout still pending for
        // an earlier probe sees a mismatch and leaves the new probe alone.
        val token = ++sy02GattProbeToken
        try {
            // At most one probe is held. The previous one is disconnected and closed first, each
            // call guarded separately so a failed disconnect still lets close run.
            sy02GattProbe?.let { previous ->
                try {
                    previous.disconnect()
                } catch (_: Throwable) {
                }
                try {
                    previous.close()
                } catch (_: Throwable) {
                }
            }
            sy02GattProbe = null

            val device = adapter.getRemoteDevice(normalizedMac)
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to device.address,
                    "BluetoothDevice.getName" to try {
                        // Name and connection-state reads are guarded so one failing lookup still
                        // records the rest. The fallback is an empty string, so the state entry is
                        // either an Int or "".
                        device.name.orEmpty()
                    } catch (_: Throwable) {
                        ""
                    },
                    "BluetoothManager.getConnectionState(GATT)" to try {
                        manager?.getConnectionState(
                            device,
                            BluetoothProfile.GATT
                        )
                    } catch (_: Throwable) {
                        ""
                    }
                )
            )

            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onConnectionStateChange",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "status" to status,
                            "newState" to newState,
                            "BluetoothProfile.STATE_CONNECTED" to BluetoothProfile.STATE_CONNECTED,
                            "BluetoothProfile.STATE_DISCONNECTED" to BluetoothProfile.STATE_DISCONNECTED
                        )
                    )
                    // A CONNECTED report with a non-success status does not start discovery. The
                    // probe then waits for a disconnect or the timeout.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        try {
                            val discovered = gatt?.discoverServices()
                            recordSy02NativeBleEvidence(
                                "BluetoothGatt.discoverServices",
                                mapOf("return" to discovered)
                            )
                        } catch (t: Throwable) {
                            recordSy02NativeBleEvidence(
                                "BluetoothGatt.discoverServices",
                                mapOf(
                                    "throwable" to t.javaClass.simpleName,
                                    "message" to (t.message ?: "")
                                )
                            )
                        }
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        try {
                            gatt?.close()
                        } catch (_: Throwable) {
                        }
                        // Clear the field only if it still holds this callback's handle, so a late
                        // disconnect from a replaced probe cannot drop the newer one.
                        if (sy02GattProbe == gatt) {
                            sy02GattProbe = null
                        }
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.close",
                            mapOf(
                                "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                                "reason" to "STATE_DISCONNECTED"
                            )
                        )
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    val services = try {
                        // If reading the services fails, an empty list is used, so the record
                        // shows size 0 and an empty uuid list.
                        gatt?.services.orEmpty()
                    } catch (_: Throwable) {
                        emptyList<BluetoothGattService>()
                    }
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onServicesDiscovered",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "status" to status,
                            "BluetoothGattService.size" to services.size,
                            "BluetoothGattService.uuid" to services.joinToString(",") { service ->
                                service.uuid.toString()
                            }
                        )
                    )
                    // The probe disconnects right after discovery, whatever the status. The
                    // STATE_DISCONNECTED callback then closes it, so a completed probe ends
                    // without waiting for the timeout.
                    try {
                        gatt?.disconnect()
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.disconnect",
                            mapOf(
                                "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                                "reason" to "probe_finished"
                            )
                        )
                    } catch (_: Throwable) {
                    }
                }

                override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onMtuChanged",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "mtu" to mtu,
                            "status" to status
                        )
                    )
                }

                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?
                ) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onCharacteristicChanged",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "BluetoothGattCharacteristic.getUuid" to (characteristic?.uuid?.toString() ?: ""),
                            "BluetoothGattCharacteristic.getValue.length" to (characteristic?.value?.size ?: 0)
                        )
                    )
                }

                override fun onDescriptorWrite(
                    gatt: BluetoothGatt?,
                    descriptor: BluetoothGattDescriptor?,
                    status: Int
                ) {
                    recordSy02NativeBleEvidence(
                        "BluetoothGattCallback.onDescriptorWrite",
                        mapOf(
                            "BluetoothDevice.getAddress" to (gatt?.device?.address ?: normalizedMac),
                            "BluetoothGattDescriptor.getUuid" to (descriptor?.uuid?.toString() ?: ""),
                            "status" to status
                        )
                    )
                }
            }
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "autoConnect" to false,
                    "transport" to "BluetoothDevice.TRANSPORT_LE",
                    "reason" to reason
                )
            )
            // Direct connection (autoConnect false) over LE. The handle may be null, which the
            // timeout and the disconnect check both tolerate.
            sy02GattProbe = device.connectGatt(
                context,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE
            )
            // After durationMs, force-disconnect and close whatever probe is still held. If the
            // probe already finished and cleared the field, or connectGatt returned null, nothing
            // happens.
            mainHandler.postDelayed({
                // Only the most recent probe may be torn down by its own timeout.
                if (sy02GattProbeToken == token) {
                    sy02GattProbe?.let { gatt ->
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.disconnect",
                            mapOf(
                                "BluetoothDevice.getAddress" to normalizedMac,
                                "reason" to "connectGatt_probe_timeout",
                                "timeoutMs" to durationMs
                            )
                        )
                        try {
                            gatt.disconnect()
                        } catch (_: Throwable) {
                        }
                        try {
                            gatt.close()
                        } catch (_: Throwable) {
                        }
                        // The handle may already have been cleared or replaced by the disconnect
                        // callback, so only clear it if it is still the one just closed.
                        if (sy02GattProbe == gatt) {
                            sy02GattProbe = null
                        }
                        recordSy02NativeBleEvidence(
                            "BluetoothGatt.close",
                            mapOf(
                                "BluetoothDevice.getAddress" to normalizedMac,
                                "reason" to "connectGatt_probe_timeout"
                            )
                        )
                    }
                }
            }, durationMs)
        } catch (t: Throwable) {
            // Catches failures from getRemoteDevice, connectGatt or scheduling, e.g. an address
            // rejected by the adapter or a SecurityException, and records them instead of
            // propagating.
            recordSy02NativeBleEvidence(
                "BluetoothDevice.connectGatt",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "throwable" to t.javaClass.simpleName,
                    "message" to (t.message ?: ""),
                    "reason" to reason
                )
            )
        }
    }

    /**
     * Records device name and GATT connection state only. It never calls connectGatt, so it cannot
     * change link state.
     */
    private fun recordSy02NativeGattPassiveSnapshot(
        mac: String?,
        reason: String
    ) {
        val normalizedMac = normalizedMacOrNull(mac)
        if (normalizedMac == null) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to mac.orEmpty(),
                    "result" to "invalid_address",
                    "reason" to reason
                )
            )
            return
        }

        if (!hasBluetoothConnectPermission()) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "SecurityException",
                    "permission" to "BLUETOOTH_CONNECT",
                    "reason" to reason
                )
            )
            return
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter: BluetoothAdapter? = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "result" to "BluetoothAdapter.STATE_OFF",
                    "reason" to reason
                )
            )
            return
        }
        try {
            val device = adapter.getRemoteDevice(normalizedMac)
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to device.address,
                    "BluetoothDevice.getName" to try {
                        device.name.orEmpty()
                    } catch (_: Throwable) {
                        ""
                    },
                    "BluetoothManager.getConnectionState(GATT)" to try {
                        manager?.getConnectionState(
                            device,
                            BluetoothProfile.GATT
                        )
                    } catch (_: Throwable) {
                        ""
                    },
                    "reason" to reason,
                    "probe" to "passive_no_connectGatt"
                )
            )
        } catch (t: Throwable) {
            recordSy02NativeBleEvidence(
                "BluetoothAdapter.getRemoteDevice",
                mapOf(
                    "BluetoothDevice.getAddress" to normalizedMac,
                    "throwable" to t.javaClass.simpleName,
                    "message" to (t.message ?: ""),
                    "reason" to reason
                )
            )
        }
    }

    /**
     * Returns null rather than false when the SDK query throws, so logs can tell "unknown" apart
     * from "not connected".
     */
    private fun sdkBleConnected(): Boolean? {
        return try {
            DHBleSdk.isBleConnected()
        } catch (throwable: Throwable) {
            emitDebugLog(
                "rw_sdk_connected_probe_failed",
                mapOf("error" to (throwable.message ?: throwable.javaClass.simpleName))
            )
            null
        }
    }

    /**
     * Starts a new epoch and drops all ready state. Bumping both tokens makes work keyed to an
     * earlier token see a mismatch. Returns the new epoch, e.g. 4 becomes 5.
     */
    private fun invalidateConnectionEpoch(reason: String): Long {
        val oldEpoch = connectionEpoch
        connectionEpoch += 1L
        transportConnected = false
        postConnectReady = false
        // Reset to 0. Once an invalidation has run, connectionEpoch is at least 1, so 0 never
        // equals the current epoch.
        readyConnectionEpoch = 0L
        postConnectReadyGateEpoch = 0L
        postConnectReadyToken += 1
        connectionWatchdogToken += 1
        emitDebugLog(
            "rw_connection_epoch_invalidated",
            mapOf(
                "reason" to reason,
                "previousEpoch" to oldEpoch,
                "connectionEpoch" to connectionEpoch
            )
        )
        return connectionEpoch
    }

    private fun disconnectWithReason(
        reason: String,
        id: String = currentDeviceId.orEmpty(),
        invalidateSession: Boolean = true
    ) {
        // State is captured before invalidation, because invalidateConnectionEpoch clears
        // transportConnected, postConnectReady and readyConnectionEpoch. The payload reports the
        // state at the moment of the request.
        val systemGattConnected = systemGattConnectedForCurrentDevice()
        val sdkConnected = sdkBleConnected()
        val previousEpoch = connectionEpoch
        val previousTransportConnected = transportConnected
        val previousPostConnectReady = postConnectReady
        val previousReadyConnectionEpoch = readyConnectionEpoch
        val connectAttemptAtDisconnect = connectInFlight
        // Falls back from the current device's MAC to the connected-state hint, then to an empty
        // string.
        val connectedAddress = currentDevice?.bleMac ?: connectedState()?.addressHint.orEmpty()
        // With invalidateSession false the epoch, ready flags and tokens are kept. The reason and
        // time are still recorded and the SDK disconnect is still issued.
        if (invalidateSession) {
            invalidateConnectionEpoch(reason)
        }
        lastDisconnectReason = reason
        lastDisconnectAtMs = System.currentTimeMillis()
        val payload = mapOf(
            "reason" to reason,
            "processId" to Process.myPid(),
            "previousConnectionEpoch" to previousEpoch,
            "connectionEpoch" to connectionEpoch,
            "previousReadyConnectionEpoch" to previousReadyConnectionEpoch,
            "id" to id,
            "mac" to connectedAddress,
            "syncSessionId" to syncSessionId,
            "systemGattConnected" to systemGattConnected,
            "sdkConnected" to sdkConnected,
            "transportConnected" to previousTransportConnected,
            "connectReady" to previousPostConnectReady,
            "connectInFlight" to connectAttemptAtDisconnect,
            "syncRecoveryReconnect" to sy02SyncRecoveryReconnect
        )
        // Evidence is recorded before the SDK call, so it exists even if disconnect throws.
        recordSy02NativeBleEvidence("DHBleSdk.disconnect", payload)
        emitDebugLog("rw_disconnect_requested", payload)
        try {
            DHBleSdk.disconnect()
        } catch (throwable: Throwable) {
            emitDebugLog(
                "rw_disconnect_failed",
                payload + mapOf("error" to (throwable.message ?: throwable.javaClass.simpleName))
            )
        }
        // Cleared whether or not the SDK disconnect succeeded.
        activeConnectUserInitiated = false
    }

}
