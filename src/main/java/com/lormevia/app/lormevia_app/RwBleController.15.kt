package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.example.blesdk.ble.ScanBleService
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class RwBleController(
  private val context: Context,
  private val mainHandler: Handler,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
  private var currentDeviceId: String? = null
  private var currentDevice: BleDevice? = null

  @Volatile private var rwScanSessionId: Long = 0L
  @Volatile private var rwScanCallbackCount: Int = 0
  @Volatile private var rwSystemScanCallbackCount: Int = 0
  @Volatile private var connectionEpoch: Long = 0L
  @Volatile private var rwScanning: Boolean = false
  @Volatile private var rwScanDeadlineMs: Long = 0L
  @Volatile private var lastGattState: Boolean? = null
  @Volatile private var lastGattStateAtMs: Long = 0L
  private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()
  private val scannedSy02Identities = ConcurrentHashMap<String, Sy02ScanIdentity>()
  private val systemScanEvidenceAtMs = ConcurrentHashMap<String, Long>()

  fun scan(timeoutMs: Long): ScanResult {
    return try {
      emitDebugLog(
        "rw_scan_prerequisites",
        mapOf("environment" to BleScanEnvironment.diagnostic(context)),
      )
      val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
      // The checks run in this order and only the first failure is reported. No session is created
      // for these failures.
      if (adapter?.isEnabled != true) {
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "reason" to "bluetooth_off"))
        return ScanResult(false, "bluetooth_off")
      }
      if (!hasScanPermissions()) {
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "reason" to "permission_denied"))
        return ScanResult(false, "permission_denied")
      }
      if (!isLocationEnabled()) {
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "reason" to "location_off"))
        return ScanResult(false, "location_off")
      }

      val sessionId = System.currentTimeMillis()
      rwScanSessionId = sessionId
      rwScanning = true
      rwScanCallbackCount = 0
      rwSystemScanCallbackCount = 0
      // The timeout is raised to at least 1000 ms, so a 300 ms request gives a deadline of
      // sessionId + 1000.
      rwScanDeadlineMs = sessionId + timeoutMs.coerceAtLeast(1_000L)

      // A failed bootstrap rolls back the scanning flags so the session does not look active.
      if (!bootstrapScanService(reason = "scan_start", sessionId = sessionId)) {
        rwScanning = false
        rwScanDeadlineMs = 0L
        sendEvent("scan_state", mapOf("state" to "failed", "vendor" to "rw", "sessionId" to sessionId, "reason" to "bootstrap_failed"))
        return ScanResult(false, "bootstrap_failed")
      }

      // Stops any native scan still running before a new one starts. A failure is ignored because
      // nothing may be active.
      try {
        emitDebugLog("rw_scan_native_pre_stop", mapOf("sessionId" to sessionId))
        recordSy02NativeBleEvidence(
          "ScanBleService.stopScan",
          mapOf("sessionId" to sessionId, "reason" to "before_startScan"),
        )
        ScanBleService.getService().stopScan()
      } catch (_: Throwable) {
      }

      try {
        // Gives the native stop 100 ms before startScan. An interrupt only cuts the pause short
        // and the interrupt flag is restored.
        Thread.sleep(100)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
      // The caches are cleared only after the checks and bootstrap pass, so a scan that fails
      // early leaves earlier results in place.
      scannedBleDevices.clear()
      scannedSy02Identities.clear()
      systemScanEvidenceAtMs.clear()
      emitDebugLog("rw_scan_native_start_request", mapOf(
        "sessionId" to sessionId,
        "timeoutMs" to timeoutMs,
        "deadlineMs" to rwScanDeadlineMs,
        "connectedId" to (currentDeviceId ?: ""),
        "connected" to (currentDevice != null),
      ))
      sendEvent("scan_state", mapOf("state" to "started", "vendor" to "rw", "sessionId" to sessionId))
      recordSy02NativeBleEvidence(
        "ScanBleService.startScan",
        mapOf("enable" to true, "filter" to "null", "sessionId" to sessionId),
      )
      ScanBleService.getService().startScan(true, null)
      scheduleSystemFallbackScan(sessionId)
      emitDebugLog("rw_scan_native_start_ok", mapOf("sessionId" to sessionId))

      val stopSessionId = sessionId
      val stopTask = Runnable {
        // A later scan() or stopScan() replaces rwScanSessionId, so a timeout left over from an
        // earlier session does nothing and cannot end the current scan.
        if (rwScanSessionId == stopSessionId && rwScanning) {
          try {
            emitDebugLog("rw_scan_native_timeout_stop", mapOf(
              "sessionId" to stopSessionId,
              "callbacks" to rwScanCallbackCount,
              "systemCallbacks" to rwSystemScanCallbackCount,
              "cachedKeys" to scannedBleDevices.size,
            ))
            recordSy02NativeBleEvidence(
              "ScanBleService.stopScan",
              mapOf(
                "sessionId" to stopSessionId,
                "reason" to "timeout",
                "ScanDeviceCallback.count" to rwScanCallbackCount,
              ),
            )
            ScanBleService.getService().stopScan()
            stopSystemFallbackScan(stopSessionId)
          } catch (_: Throwable) {
          }
          rwScanning = false
          rwScanDeadlineMs = 0L
          sendEvent(
            "scan_state",
            mapOf(
              "state" to "stopped",
              "vendor" to "rw",
              "sessionId" to stopSessionId,
              "callbacks" to rwScanCallbackCount,
              "systemCallbacks" to rwSystemScanCallbackCount,
            ),
          )
        }
      }
      // This uses the same 1000 ms floor as rwScanDeadlineMs, so the timer fires at the recorded
      // deadline.
      mainHandler.postDelayed(stopTask, timeoutMs.coerceAtLeast(1_000L))
      ScanResult(true, "")
    } catch (error: Exception) {
      rwScanning = false
      Log.e("RwBleController", "Scan failed", error)
      ScanResult(false, error.message ?: "\u93b5\ue0a3\u5f3f\u6fb6\u8fab\u89e6")
    }
  }

  fun stopScan() {
    val sessionId = System.currentTimeMillis()
    // A fresh session id here makes any pending timeout task from scan() skip its stop and its
    // "stopped" event.
    rwScanSessionId = sessionId
    rwScanning = false
    rwScanDeadlineMs = 0L
    rwScanCallbackCount = 0
    rwSystemScanCallbackCount = 0
    try {
      emitDebugLog("rw_scan_native_stop_request", mapOf("sessionId" to sessionId))
      recordSy02NativeBleEvidence(
        "ScanBleService.stopScan",
        mapOf("sessionId" to sessionId, "reason" to "stopScan"),
      )
      ScanBleService.getService().stopScan()
    } catch (_: Throwable) {
    }
    stopSystemFallbackScan(sessionId)
    sendEvent("scan_state", mapOf("state" to "stopped", "vendor" to "rw", "sessionId" to sessionId))
  }

  private fun hasScanPermissions(): Boolean {
    return BleScanEnvironment.permissionsGranted(context)
  }

  private fun isLocationEnabled(): Boolean {
    return BleScanEnvironment.locationEnabled(context)
  }

  private fun hasBluetoothConnectPermission(): Boolean {
    // BLUETOOTH_CONNECT only exists from Android 12 (S), so older versions count it as granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
  }

  private fun normalizedMacOrNull(value: String?): String? {
    val mac = value?.trim().orEmpty()
    // Only six colon-separated hex pairs pass. For example, " aa:bb:cc:dd:ee:ff " becomes
    // "AA:BB:CC:DD:EE:FF", while null, empty or dash-separated values give null.
    if (!mac.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$"))) return null
    // Locale.ROOT keeps the uppercasing independent of the device locale.
    return mac.uppercase(Locale.ROOT)
  }

  // 系统级 BLE 状态探针：用 BluetoothManager.getConnectionState 直接查系统层 GATT 连接状态，状态变化时记录日志

  private fun systemGattConnectedForCurrentDevice(): Boolean? {
    // Tries the current device's MAC first, then the connected state's bleMac, then its
    // addressHint. If none is valid, the result is unknown (null).
    val mac = normalizedMacOrNull(currentDevice?.bleMac)
      ?: normalizedMacOrNull(connectedState()?.bleMac)
      ?: normalizedMacOrNull(connectedState()?.addressHint)
      ?: return null
    // Without the permission the system lookup is skipped and the state is reported as unknown
    // rather than disconnected.
    if (!hasBluetoothConnectPermission()) return null
    val connected: Boolean? = try {
      val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        ?: return null
      val adapter = manager.adapter ?: return null
      manager.getConnectionState(
        adapter.getRemoteDevice(mac),
        BluetoothProfile.GATT,
      ) == BluetoothProfile.STATE_CONNECTED
    } catch (error: Throwable) {
      emitDebugLog("rw_system_gatt_probe_failed", mapOf("mac" to mac, "error" to (error.message ?: error.javaClass.simpleName)))
      null
    }
    // Logs only on transitions, including to or from null. A failed probe after a known state is
    // therefore logged as a change.
    if (connected != lastGattState) {
      lastGattState = connected
      lastGattStateAtMs = System.currentTimeMillis()
      emitDebugLog(
        "rw_system_gatt_state_changed",
        mapOf("mac" to mac, "connected" to connected, "connectionEpoch" to connectionEpoch),
      )
    }
    return connected
  }

}
