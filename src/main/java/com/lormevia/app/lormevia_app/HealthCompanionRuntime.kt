/*
 * Keeps one persisted health-device binding in private preferences and ties it to the system
 * companion-device association and presence observation. selected derives the candidate binding
 * from the current session state. remember stores a binding only when it agrees with that
 * selection and background sync may run. refreshObservation, stopObservation and clearAssociation
 * keep observation in step with the stored record, which each of them rereads. onPresent turns a
 * presence event for the bound device into a queued sync.
 */
package com.lormevia.app.lormevia_app

import android.companion.CompanionDeviceManager
import android.companion.ObservingDevicePresenceRequest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

internal object HealthCompanionRuntime {
  private const val PREFS = "health_companion_v1"
  private const val KEY_BINDING = "binding"

  fun supported(context: Context): Boolean =
    Build.VERSION.SDK_INT >= 31 &&
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)

  fun manager(context: Context): CompanionDeviceManager? =
    if (supported(context)) context.getSystemService(CompanionDeviceManager::class.java) else null

  fun selected(context: Context): HealthCompanionBinding? {
    val state = BackgroundSyncControl.sessionState(context)
    val owner = state["userId"]?.toString().orEmpty()
    if (owner.isEmpty()) return null
    return try {
      val device = state["device"] as? Map<*, *> ?: return null
      val vendor = device["vendor"]?.toString().orEmpty().trim().lowercase()
      val active = state["activeVendor"]?.toString().orEmpty()
      val deviceId = device["id"]?.toString().orEmpty().trim()
      // The MAC is the first of bleMac, addressHint and id that passes isCompanionMac, so blank
      // earlier keys fall through to later ones; it is uppercased before use.
      val mac = listOf("bleMac", "addressHint", "id")
        .map { device[it]?.toString().orEmpty().trim() }
        .firstOrNull(::isCompanionMac) ?: return null
      // Only vendors f01 and rw qualify, and only when activeVendor names the same vendor; a blank
      // device id also rejects the selection.
      if (deviceId.isEmpty() || vendor !in setOf("f01", "rw") || active != vendor) return null
      HealthCompanionBinding(owner, deviceId, vendor, mac.uppercase())
    } catch (_: Exception) { null }
  }

  fun binding(context: Context): HealthCompanionBinding? = try {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_BINDING, null) ?: return null
    val json = JSONObject(raw)
    HealthCompanionBinding(
      json.optString("owner"),
      json.optString("deviceId"),
      json.optString("vendor"),
      json.optString("mac"),
      json.optInt("associationId", -1)
    )
  } catch (_: Exception) { null }

  fun remember(context: Context, expected: HealthCompanionBinding): Boolean {
    if (!expected.matches(selected(context)) || !BackgroundAutoSyncScheduler.canRun(context)) return false
    val previous = binding(context)
    // If the old record differs but has the same MAC, the system association is kept and only
    // observation stops; a different MAC clears the old association and its stored record first.
    if (previous != null && !previous.matches(expected)) {
      if (previous.mac.equals(expected.mac, true)) stopObservation(context) else clearAssociation(context)
    }
    val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(KEY_BINDING, JSONObject()
        .put("owner", expected.owner)
        .put("deviceId", expected.deviceId)
        .put("vendor", expected.vendor)
        .put("mac", expected.mac)
        .put("associationId", expected.associationId)
        .toString()
      ).commit()
    if (saved) refreshObservation(context)
    return saved
  }

  fun associatedId(context: Context, mac: String): Int? = try {
    val mgr = manager(context)
    if (Build.VERSION.SDK_INT >= 33)
      mgr?.myAssociations?.firstOrNull {
        it.deviceMacAddress?.toString().equals(mac, true)
      }?.id
    else {
      @Suppress("DEPRECATION")
      if (mgr?.associations.orEmpty().any { it.equals(mac, true) }) -1 else null
    }
  } catch (_: Exception) { null }

  fun status(context: Context): Map<String, Any> {
    if (!supported(context)) return mapOf("status" to "unsupported")
    val bound = binding(context)
    return mapOf("status" to if (
      bound != null && bound.matches(selected(context)) && associatedId(context, bound.mac) != null
    ) "associated" else "not_associated")
  }

  fun refreshObservation(context: Context): Boolean {
    val bound = binding(context) ?: return false
    val current = selected(context)
    // Losing the selection or the right to run only pauses observation and keeps the binding,
    // whereas a binding that no longer matches the selection is cleared outright.
    if (current == null || !BackgroundAutoSyncScheduler.canRun(context)) {
      stopObservation(context)
      return false
    }
    if (!bound.matches(current)) {
      clearAssociation(context)
      return false
    }
    return try {
      val mgr = manager(context) ?: return false
      val id = associatedId(context, bound.mac) ?: return false
      when {
        // API 36 observes by association id when a real one exists; otherwise the MAC-based call
        // is used.
        Build.VERSION.SDK_INT >= 36 && id >= 0 -> mgr.startObservingDevicePresence(
          ObservingDevicePresenceRequest.Builder().setAssociationId(id).build()
        )
        Build.VERSION.SDK_INT >= 31 -> mgr.startObservingDevicePresence(bound.mac)
      }
      true
    } catch (_: Exception) { false }
  }

  fun stopObservation(context: Context) {
    val bound = binding(context) ?: return
    try {
      val mgr = manager(context) ?: return
      val id = associatedId(context, bound.mac)
      when {
        Build.VERSION.SDK_INT >= 36 && id != null && id >= 0 -> mgr.stopObservingDevicePresence(
          ObservingDevicePresenceRequest.Builder().setAssociationId(id).build()
        )
        Build.VERSION.SDK_INT >= 31 -> mgr.stopObservingDevicePresence(bound.mac)
      }
    } catch (_: Exception) {}
  }

  fun clearAssociation(context: Context) {
    val bound = binding(context) ?: return
    // stopObservation reads the stored binding, so it must run before the key is removed, or it
    // would return without stopping anything.
    stopObservation(context)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().remove(KEY_BINDING).commit()
    try {
      val mgr = manager(context) ?: return
      val id = associatedId(context, bound.mac) ?: return
      // The captured binding still supplies the MAC after its record is gone; a -1 id takes the
      // deprecated MAC-based disassociate.
      if (Build.VERSION.SDK_INT >= 33 && id >= 0) mgr.disassociate(id)
      else {
        @Suppress("DEPRECATION")
        mgr.disassociate(bound.mac)
      }
    } catch (_: Exception) {}
  }

  fun onPresent(context: Context, associationId: Int? = null, mac: String? = null) {
    val bound = binding(context) ?: return
    if (!BackgroundAutoSyncScheduler.canRun(context) || !bound.matches(selected(context))) return
    // A reported id must equal the id resolved for the bound MAC, so 7 against 7 passes. Before
    // API 33 the lookup yields -1, so any other reported id is ignored.
    if (associationId != null && associatedId(context, bound.mac) != associationId) return
    if (mac != null && !bound.mac.equals(mac, true)) return
    BackgroundAutoSyncScheduler.queuePresenceSync(context)
  }
}
