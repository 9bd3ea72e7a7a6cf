package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.SharedPreferences
import com.lormevia.app.lormevia_app.sy02.Sy02ScanIdentity
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RwBleController(private val context: Context) :
  RingConnectBleCallback,
  HealthDataSyncCallback,
  ScanDeviceCallback {

  private val devices = ConcurrentHashMap<String, RwDeviceState>()

  private val scannedBleDevices = ConcurrentHashMap<String, BleDevice>()

  private val scannedSy02Identities = ConcurrentHashMap<String, Sy02ScanIdentity>()

  private val systemScanEvidenceAtMs = ConcurrentHashMap<String, Long>()

  @Volatile private var lastNativeRestoreKickMs: Long = 0L

  @Volatile private var nativeManualDisconnectHold: Boolean = false

  private fun persistDeviceState(
    id: String,
    name: String,
    addressHint: String,
  ) {
    // With both id and address blank there is no key to store under, so nothing is written.
    if (id.isBlank() && addressHint.isBlank()) return

    val p = prefs()
    val previousIdentityKeys = setOf(
      normalizeBleKey(p.getString("last_ble_mac", null)),
      normalizeBleKey(p.getString("last_ble_device_id", null)),
    ).filter { it.isNotEmpty() }.toSet()
    val nextIdentityKeys = setOf(
      normalizeBleKey(id),
      normalizeBleKey(addressHint),
    ).filter { it.isNotEmpty() }.toSet()
    // The identity counts as changed only when both sides have keys and no key is shared. If
    // either side is empty, the stored identity is kept.
    val identityChanged =
      previousIdentityKeys.isNotEmpty() &&
      nextIdentityKeys.isNotEmpty() &&
      previousIdentityKeys.intersect(nextIdentityKeys).isEmpty()

    p.edit()
      .putString("last_id", id.ifBlank { addressHint })
      .putString("last_name", name.ifBlank { "RW Ring" })
      .putString("last_address", addressHint.ifBlank { id })
      .also { editor ->
        if (identityChanged) {
          // None of the stored BLE identity keys match the new target, so the stored identity is dropped.
          editor
            .remove("last_ble_mac")
            .remove("last_ble_device_id")
            .remove("last_raw_data_flag")
            .putBoolean("last_identity_verified", false)
        }
      }
      .apply()
  }

  private fun persistDeviceInfoSnapshot(state: RwDeviceState) {
    val p = prefs()
    p.edit()
      .apply {
        // Battery values outside 0..100 remove the key. Restore then reads the -1 default and
        // yields a null battery instead of a bogus value.
        val batteryPercent = state.batteryPercent?.takeIf { it in 0..100 }
        if (batteryPercent != null) {
          putInt("last_battery", batteryPercent)
        } else {
          remove("last_battery")
        }
        putBoolean("last_battery_charging", state.batteryCharging)
        putString("last_battery_source", state.batterySource)
        putLong("last_battery_updated_at_ms", state.batteryUpdatedAtMs)
        // A firmware value that does not resolve leaves the previously stored firmware untouched
        // rather than overwriting it.
        if (isResolvableFirmwareVersion(state.firmwareVersion)) {
          putString("last_firmware", state.firmwareVersion)
        }
      }
      .apply()
  }

  private fun restorePersistedDeviceState() {
    val p = prefs()
    // Without a non-blank last_id there is nothing to restore, even if last_address is set.
    val restoredId = p.getString("last_id", null)?.takeIf { it.isNotBlank() } ?: return
    val restoredName = p.getString("last_name", null)?.ifBlank { "RW Ring" } ?: "RW Ring"
    val restoredAddress = p.getString("last_address", null)?.ifBlank { restoredId } ?: restoredId
    val restoredBattery = p.getInt("last_battery", -1).takeIf { it in 0..100 }
    val restoredBatterySource = p.getString("last_battery_source", null).orEmpty()
    val restoredBatteryUpdatedAt = p.getLong("last_battery_updated_at_ms", 0L)
    val restoredFirmware = p
      .getString("last_firmware", null)
      ?.takeIf(::isResolvableFirmwareVersion)
      ?: "-"

    val restoredIdentity = persistedSy02IdentityForTarget(restoredId, restoredAddress)
    // putIfAbsent keeps any live state already held for this id. The persisted snapshot only fills
    // a missing entry.
    devices.putIfAbsent(
      restoredId,
      RwDeviceState(
        id = restoredId,
        name = restoredName,
        addressHint = restoredAddress,
        batteryPercent = restoredBattery,
        batteryCharging = p.getBoolean("last_battery_charging", false),
        batterySource = restoredBatterySource,
        batteryUpdatedAtMs = restoredBatteryUpdatedAt,
        firmwareVersion = restoredFirmware,
        sy02BleMac = restoredIdentity?.bleMac,
        sy02BleDeviceId = restoredIdentity?.bleDeviceId,
        sy02RawDataFlag = restoredIdentity?.rawDataFlag,
      ),
    )
  }

  private fun flutterPrefs(): SharedPreferences {
    return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
  }

  private fun flutterString(key: String): String {
    return flutterPrefs()
      .getString("flutter.$key", "")
      ?.trim()
      ?: ""
  }

  private fun restoreTargetFromFlutterLastConnected():
    Triple<String, String, String>? {
    val records = flutterPrefs().all
      .filterKeys { key ->
        key.startsWith("flutter.general.device.last_connected_json.user.") ||
          key == "flutter.general.device.last_connected_json"
      }
      .values
      .mapNotNull { it as? String }

    // Walk the records from last to first; the first decodable RW record wins.
    records.asReversed().forEach { jsonRaw ->
      runCatching {
        // Malformed JSON is swallowed by runCatching, so that record is skipped. The return inside
        // onSuccess leaves the whole function with the first non-null target.
        val item = JSONObject(jsonRaw)
        val vendor = item.optString("vendor", "").trim().lowercase()
        if (vendor != "rw") return@runCatching null
        val id = item.optString("id", "").trim()
        val addressHint = item.optString("addressHint", "").trim()
        if (id.isBlank() && addressHint.isBlank()) return@runCatching null
        val name = item.optString("name", "").trim().ifBlank { "RW Ring" }
        Triple(id.ifBlank { addressHint }, name, addressHint.ifBlank { id })
      }.onSuccess { target ->
        if (target != null) return target
      }
    }
    return null
  }

  /**
   * Any decodable record with a non-blank vendor other than "rw" makes this true. A blank vendor
   * does not count.
   */
  private fun hasExplicitNonRwFlutterLastConnected(): Boolean {
    flutterPrefs().all.forEach { (key, value) ->
      if (key != "flutter.general.device.last_connected_json" && !key.startsWith("flutter.general.device.last_connected_json.user.")) {
        return@forEach
      }
      val jsonRaw = value as? String ?: return@forEach
      runCatching {
        val item = JSONObject(jsonRaw)
        val vendor = item.optString("vendor", "").trim().lowercase()
        if (vendor.isNotEmpty() && vendor != "rw") return true
      }
    }
    return false
  }

  /**
   * Returns true only if a record with vendor "rw" comes before any record with another vendor.
   * Records that are undecodable or have a blank vendor are skipped.
   */
  private fun hasExplicitRwFlutterLastConnected(): Boolean {
    flutterPrefs().all.forEach { (key, value) ->
      if (key != "flutter.general.device.last_connected_json" && !key.startsWith("flutter.general.device.last_connected_json.user.")) {
        return@forEach
      }
      val jsonRaw = value as? String ?: return@forEach
      runCatching {
        val item = JSONObject(jsonRaw)
        val vendor = item.optString("vendor", "").trim().lowercase()
        if (vendor == "rw") return true
        // A decodable non-RW record met before any RW record ends the search.
        if (vendor.isNotEmpty() && vendor != "rw") return false
      }
    }
    return false
  }

  private fun restoreTargetFromAnyPrefs(): Triple<String, String, String>? {
    // Nothing is restored unless the Flutter last-connected records name RW first. The preferred
    // keys and native prefs are never consulted on their own.
    if (!hasExplicitRwFlutterLastConnected()) return null

    // Flutter's last connected record takes precedence over the preferred keys and the native prefs.
    restoreTargetFromFlutterLastConnected()?.let { return it }

    val preferredId = flutterString("rw_ble.preferred.id")
    val preferredName = flutterString("rw_ble.preferred.name")
    val preferredAddress = flutterString("rw_ble.preferred.address")
    if (preferredId.isNotBlank() || preferredAddress.isNotBlank()) {
      return Triple(
        preferredId.ifBlank { preferredAddress },
        preferredName.ifBlank { "RW Ring" },
        preferredAddress.ifBlank { preferredId },
      )
    }

    val nativePrefs = prefs()
    val id = nativePrefs.getString("last_id", "")?.trim().orEmpty()
    val name = nativePrefs.getString("last_name", "")?.trim().orEmpty()
    val address = nativePrefs.getString("last_address", "")?.trim().orEmpty()
    if (id.isBlank() && address.isBlank()) return null
    val targetId = id.ifBlank { address }
    val targetName = name.ifBlank { "RW Ring" }
    val targetAddress = address.ifBlank { id }
    return Triple(targetId, targetName, targetAddress)
  }

  fun restoreLastConnectedFromNativePrefs(
    reason: String = "native_boot",
    overrideUserPolicy: Boolean = false,
  ): Boolean {
    // Checks run in a fixed order: active vendor, user policy, active transaction, throttle, then
    // target. Each skip logs its own reason and returns false.
    if (isF01ActiveVendor()) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "active_vendor_f01"),
      )
      return false
    }
    if (!automaticRestoreAllowed(overrideUserPolicy)) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf(
          "reason" to reason,
          "skip" to if (nativeManualDisconnectHold) "manual_disconnect_hold" else "auto_reconnect_disabled",
        ),
      )
      return false
    }
    if (isConnectionTransactionActive()) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "transaction_active"),
      )
      return false
    }
    val now = System.currentTimeMillis()
    // Restores are throttled to one kick per 3 s. The timestamp is only set once a connect is
    // actually started, so skipped calls never extend the window. For example, with a kick at
    // 10_000 ms, a call at 12_500 is skipped and one at 13_000 proceeds.
    if (now - lastNativeRestoreKickMs < 3_000L) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "throttle"),
      )
      return false
    }
    val target = restoreTargetFromAnyPrefs()
    if (target == null) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "no_target"),
      )
      return false
    }
    val id = target.first.trim()
    val name = target.second.trim().ifBlank { "RW Ring" }
    val addressHint = target.third.trim().ifBlank { id }
    if (id.isBlank() && addressHint.isBlank()) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "blank_target"),
      )
      return false
    }
    val driverIsReady =
      postConnectReady &&
      transportConnected &&
      devices[id]?.connected == true &&
      matchesActiveRwTarget(id, addressHint)
    if (driverIsReady) {
      emitDebugLog(
        "rw_native_restore_skip",
        mapOf("reason" to reason, "skip" to "already_ready"),
      )
      // Returns true with no action, because the requested target is already connected and ready.
      return true
    }
    // This requires the ready gate to belong to the current connectionEpoch. A gate left from an
    // older epoch falls through to a fresh connect.
    if (
      transportConnected &&
      !postConnectReady &&
      postConnectReadyGateEpoch == connectionEpoch &&
      matchesActiveRwTarget(id, addressHint)
    ) {
      // The transport is up and the ready gate belongs to the current epoch: join it instead of reconnecting.
      joinRwProtocolObservation(id, "restore_already_observing")
      return true
    }
    // The throttle stamp is set before connect(), so a second restore that arrives while this
    // connect is starting falls inside the window.
    lastNativeRestoreKickMs = now
    val targetId = id.ifBlank { addressHint }
    // The target is persisted before connecting so a later restore finds it in the native prefs.
    // If the stored BLE identity keys share nothing with the target, this also drops them.
    persistDeviceState(targetId, name, addressHint.ifBlank { id })
    emitDebugLog(
      "rw_native_restore_start",
      mapOf("reason" to reason, "id" to targetId, "name" to name, "addressHint" to addressHint.ifBlank { id }),
    )
    connect(targetId, name, addressHint.ifBlank { id }, clearError = false, skipBeforeConnectSync = true, skipReadNoticeSync = false)
    return true
  }

  fun clearAllPersistedBleState(): Boolean {
    disconnectWithReason("clear_all_persisted_ble_state")
    resetPendingAutoConnect()
    connectInFlight = false
    resetPostConnectSessionState()
    // Bumping the token means anything still holding the previous token value no longer matches
    // it.
    postConnectReadyToken += 1
    // Only the native prefs are cleared. The Flutter last-connected and preferred keys are left,
    // so a later restore can still find an RW target there.
    prefs().edit().clear().apply()
    devices.clear()
    scannedBleDevices.clear()
    scannedSy02Identities.clear()
    systemScanEvidenceAtMs.clear()
    currentDevice = null
    currentDeviceId = null
    return true
  }

  fun unbindDevice(completion: (Map<String, Any?>) -> Unit) {
    runRwMaintenanceOperation(
      "unbind",
      "unbindJL",
      Sy02UnbindAckPolicy::isUnbindAck,
      { finish ->
        object : RwMaintenanceCallback {
          override fun onResult(success: Boolean, code: Int, message: String?) {
            finish(success, code, message)
          }
        }
      },
      { DHBleSdk.unbindJL() },
      completion,
    )
  }

  private var currentDeviceId: String? = null

  private var currentDevice: BleDevice? = null

  @Volatile private var connectInFlight: Boolean = false

  @Volatile private var connectionEpoch: Long = 0L

  @Volatile private var postConnectReady: Boolean = false
  @Volatile private var postConnectReadyGateEpoch: Long = 0L
  @Volatile private var postConnectReadyToken: Int = 0
  @Volatile private var transportConnected: Boolean = false

}
