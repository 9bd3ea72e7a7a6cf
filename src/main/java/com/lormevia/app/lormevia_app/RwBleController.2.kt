package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02DeviceIdentity
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController(
    private val context: Context,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    /**
     * A single thread runs connect work in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()

    @Volatile private var connectInFlight = false
    @Volatile private var pendingAutoConnectId: String? = null
    @Volatile private var pendingAutoConnectName: String = ""
    @Volatile private var pendingAutoConnectAddress: String = ""
    /**
     * This is wall-clock milliseconds, compared against System.currentTimeMillis().
     */
    @Volatile private var pendingAutoConnectDeadlineMs: Long = 0L
    @Volatile private var rwScanThrottledUntilMs: Long = 0L

    @Volatile private var rwSystemScanner: android.bluetooth.le.BluetoothLeScanner? = null

    @Volatile private var rwSystemScanCallback: android.bluetooth.le.ScanCallback? = null

    @Volatile private var rwSystemScanCallbackCount = 0

    private fun startSystemFallbackScan(sessionId: Long): Boolean {
        return runCatching {
            // Any running scan is stopped first so its callback does not stay registered alongside
            // the new one.
            if (rwSystemScanner != null && rwSystemScanCallback != null) {
                stopSystemFallbackScan(sessionId)
            }
            // The scan does not start, and false is returned, when the Bluetooth service, adapter
            // or LE scanner is unavailable. The scanner is null while Bluetooth is off.
            val manager =
                context.getSystemService("bluetooth") as? android.bluetooth.BluetoothManager
                    ?: return@runCatching false
            val adapter = manager.adapter ?: return@runCatching false
            val scanner = adapter.bluetoothLeScanner ?: return@runCatching false
            rwSystemScanner = scanner
            // The count covers only the current session and counts matched results, not every
            // callback.
            rwSystemScanCallbackCount = 0

            val callback = object : android.bluetooth.le.ScanCallback() {
                override fun onScanResult(
                    callbackType: Int,
                    result: android.bluetooth.le.ScanResult?
                ) {
                    // Results from a callback that has been replaced or stopped are dropped. A
                    // late delivery after stopSystemFallbackScan finds the field null or set to a
                    // newer callback, so it returns here.
                    if (rwSystemScanCallback !== this || result == null) return
                    val device = result.device ?: return
                    val parsedAdapterName = device.name.orEmpty()
                    val parsedActualName = parsedAdapterName
                    val address = device.address.orEmpty()
                    val rawAdv = result.scanRecord?.bytes
                    val rawAdvAscii = bytesToAscii(rawAdv)
                    // The hex is lowercase with two characters per byte. The evidence map keeps
                    // the first 80 characters, which is 40 bytes.
                    val rawAdvHex = rawAdv?.joinToString("") { "%02x".format(it) } ?: ""
                    recordSy02NativeBleEvidence(
                        "ScanCallback.onScanResult",
                        mapOf(
                            "callbackType" to callbackType,
                            "BluetoothDevice.getName" to parsedAdapterName,
                            "BluetoothDevice.getAddress" to address,
                            "ScanResult.getRssi" to result.rssi,
                            "ScanRecord.getBytes.length" to (rawAdv?.size ?: 0),
                            "ScanRecord.getBytes.hex" to rawAdvHex.take(80),
                            "match" to looksLikeSy02SystemScan(parsedAdapterName, device.address, rawAdvAscii, rawAdvHex),
                        )
                    )
                    if (!looksLikeSy02SystemScan(parsedAdapterName, device.address, rawAdvAscii, rawAdvHex)) return

                    rwSystemScanCallbackCount += 1
                    val identity = Sy02DeviceIdentity.parseAdvertisement(
                        parsedActualName,
                        address,
                        rawAdvHex,
                        result.rssi,
                    )
                    // A name or address match that fails advertisement parsing is logged and never
                    // stored or reported.
                    if (identity == null) {
                        emitDebugLog(
                            "rw_system_scan_identity_rejected",
                            mapOf(
                                "sessionId" to sessionId,
                                "name" to parsedActualName,
                                "bleMac" to address,
                                "rawLength" to rawAdvHex.length,
                                "reason" to "invalid_sy02_advertisement",
                            )
                        )
                        return
                    }
                    val scanned = BleDevice().apply {
                        bleName = identity.name
                        bleMac = identity.bleMac
                        bleDeviceId = identity.bleDeviceId
                        rawDataFlag = identity.rawDataFlag
                        bleRssi = identity.rssi
                    }
                    // The key is the first non-blank trimmed value, in the order MAC, identity
                    // device id, BleDevice device id, raw flag. For example, MAC "" and device id
                    // " 123 " give "123". If all are blank, the result is ignored.
                    val id = listOf(
                        identity.bleMac,
                        identity.bleDeviceId,
                        scanned.bleDeviceId,
                        scanned.rawDataFlag,
                    ).firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }.orEmpty()
                    if (id.isEmpty()) return

                    rememberSy02ScanIdentity(identity)
                    rememberSystemScanEvidence(id, scanned)

                    // The same BleDevice is stored under every non-blank identifier, so a later
                    // lookup by MAC, device id or raw flag finds it.
                    scannedBleDevices[id] = scanned
                    if (identity.bleMac.isNotBlank()) {
                        scannedBleDevices[identity.bleMac] = scanned
                    }
                    if (identity.bleDeviceId.isNotBlank()) {
                        scannedBleDevices[identity.bleDeviceId] = scanned
                    }
                    scanned.rawDataFlag?.takeIf { it.isNotBlank() }?.let { raw ->
                        scannedBleDevices[raw] = scanned
                    }

                    // An existing entry is kept but its fields are overwritten, so the latest
                    // advertisement wins.
                    val state = devices.getOrPut(id) {
                        RwDeviceState(id = id, name = identity.name, addressHint = identity.bleMac)
                    }.apply {
                        name = identity.name
                        addressHint = identity.bleMac
                        bleMac = identity.bleMac
                        bleDeviceId = identity.bleDeviceId
                        rawDataFlag = identity.rawDataFlag
                    }

                    emitDebugLog(
                        "rw_system_scan_match",
                        mapOf(
                            "sessionId" to sessionId,
                            "callbacks" to rwSystemScanCallbackCount,
                            "name" to identity.name,
                            "bleMac" to identity.bleMac,
                            "bleDeviceId" to identity.bleDeviceId,
                            "rssi" to result.rssi,
                            "identitySource" to identity.source.name,
                        )
                    )
                    // When a pending auto-connect takes this device, no scan_result event is sent
                    // for it.
                    if (
                        maybeConnectPendingScannedDevice(
                            device = scanned,
                            id = id,
                            source = "android_system_scan",
                            trustedFreshScan = true,
                        )
                    ) {
                        return
                    }
                    sendEvent(
                        "scan_result",
                        mapOf(
                            "id" to id,
                            "name" to state.name,
                            "addressHint" to state.addressHint,
                            "rssi" to result.rssi,
                            "bleMac" to identity.bleMac,
                            "bleDeviceId" to identity.bleDeviceId,
                            "rawDataFlag" to scanned.rawDataFlag,
                        )
                    )
                }

                override fun onScanFailed(errorCode: Int) {
                    recordSy02NativeBleEvidence(
                        "ScanCallback.onScanFailed",
                        mapOf(
                            "errorCode" to errorCode,
                            "sessionId" to sessionId,
                        )
                    )
                    emitDebugLog(
                        "rw_system_scan_failed",
                        mapOf(
                            "sessionId" to sessionId,
                            "errorCode" to errorCode,
                        )
                    )
                    // errorCode 6 is SCAN_FAILED_SCANNING_TOO_FREQUENTLY: back off and
                    // connect directly to the pending device.
                    if (errorCode == 6) {
                        // Further scans are held off for 30 seconds from now.
                        rwScanThrottledUntilMs = System.currentTimeMillis() + 30_000L
                        val pendingId = pendingAutoConnectId?.trim().orEmpty()
                        val pendingName = pendingAutoConnectName.trim()
                        val pendingAddress = pendingAutoConnectAddress.trim()
                        if (
                            pendingId.isNotEmpty() &&
                            System.currentTimeMillis() < pendingAutoConnectDeadlineMs
                        ) {
                            // The pending values were copied into locals just above, so clearing
                            // them first is safe. Clearing before posting means a second throttle
                            // failure finds no pending id and cannot queue a duplicate connect.
                            resetPendingAutoConnect()
                            mainHandler.post {
                                stopSystemFallbackScan(sessionId)
                                executor.execute {
                                    // This is checked again on the executor because a connect may
                                    // have started between the post and this task running.
                                    if (connectInFlight) return@execute
                                    val state = devices[pendingId]
                                    if (state?.connected == true) return@execute
                                    emitDebugLog(
                                        "rw_scan_throttle_direct_connect",
                                        mapOf(
                                            "id" to pendingId,
                                            "addressHint" to pendingAddress,
                                            "scanCooldownMs" to 30_000L,
                                            "connectionAttemptImmediate" to true,
                                        )
                                    )
                                    connect(
                                        pendingId,
                                        pendingName.ifBlank { "SY02" },
                                        pendingAddress.ifBlank { pendingId },
                                        false,
                                        manual = false,
                                        allowDeprecatedSdkFallback = true,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // This must be assigned before startScan. Otherwise the first results would fail the
            // identity check in onScanResult and be discarded.
            rwSystemScanCallback = callback

            val scanSettings = android.bluetooth.le.ScanSettings.Builder()
                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            recordSy02NativeBleEvidence(
                "BluetoothLeScanner.startScan",
                mapOf("ScanSettings.SCAN_MODE_LOW_LATENCY" to true, "sessionId" to sessionId)
            )
            // No filters are passed, so every nearby device is delivered and filtering happens in
            // onScanResult.
            scanner.startScan(null, scanSettings, callback)
            emitDebugLog("rw_system_scan_started", mapOf("sessionId" to sessionId))
            true
        }.getOrElse { error ->
            recordSy02NativeBleEvidence(
                "BluetoothLeScanner.startScan",
                mapOf(
                    "throwable" to error.javaClass.simpleName,
                    "message" to (error.message ?: ""),
                    "sessionId" to sessionId,
                )
            )
            emitDebugLog(
                "rw_system_scan_start_failed",
                mapOf(
                    "sessionId" to sessionId,
                    "error" to (error.message ?: error.javaClass.simpleName),
                )
            )
            false
        }
    }

    private fun stopSystemFallbackScan(sessionId: Long) {
        // If no scan is active, this returns without logging.
        val scanner = rwSystemScanner ?: return
        // A failing stopScan is swallowed, so the fields below are always cleared.
        runCatching {
            recordSy02NativeBleEvidence(
                "BluetoothLeScanner.stopScan",
                mapOf("sessionId" to sessionId, "ScanCallback.count" to rwSystemScanCallbackCount)
            )
            val callback = rwSystemScanCallback
            callback?.let { cb ->
                scanner.stopScan(cb)
            }
        }
        rwSystemScanner = null
        rwSystemScanCallback = null
        // The count is logged but not reset here. It is reset when the next scan starts.
        emitDebugLog("rw_system_scan_stopped", mapOf("sessionId" to sessionId, "callbacks" to rwSystemScanCallbackCount))
    }

}
