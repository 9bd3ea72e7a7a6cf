/*
 * Serves a Flutter method channel that reports background sync session state and forwards
 * scheduling calls to BackgroundAutoSyncScheduler. Both the channel and the scheduler depend on
 * currentOwner. An empty string from it stops presence and cloud jobs from being queued and leaves
 * the session state with no user or device.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

object BackgroundSyncControl {

    /**
     * Each gate returns an empty string instead of throwing: an inactive session, a locked user,
     * missing privacy consent, or a profile that is not valid JSON. A profile without a userId
     * field also yields an empty string.
     */
    fun currentOwner(context: Context): String {
        if (!HealthGuardSessionState.isActive(context) ||
            !NativeBleRuntime.isUserUnlocked(context)
        ) return ""
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        )
        if (!prefs.getBoolean("flutter.privacy.consent.accepted.v1", false)) return ""
        return try {
            JSONObject(prefs.getString("flutter.lormevia_user_profile_json", "{}") ?: "")
                .optString("userId")
                .trim()
        } catch (e: Exception) {
            ""
        }
    }

    fun sessionState(context: Context): Map<String, Any?> {
        val userId = currentOwner(context)
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        )
        // The id is lowercased, and each run of any other characters becomes one underscore, so
        // "A.B C!" becomes "a.b_c_".
        val safeUser = userId
            .lowercase()
            .replace(Regex("[^a-z0-9._-]+"), "_")
        val deviceJson = if (userId.isEmpty()) {
            null
        } else try {
            JSONObject(
                prefs.getString("flutter.general.device.last_connected_json.user.$safeUser", "{}") ?: "",
            )
        } catch (e: Exception) {
            null
        }
        // JSON nulls become Kotlin nulls, so the map holds no JSONObject.NULL markers.
        val device = deviceJson?.let { json ->
            json.keys().asSequence().associateWith { key ->
                json.opt(key).takeIf { it != JSONObject.NULL }
            }
        }
        val lastVendor = prefs.getString(
            "flutter.general.device.active_vendor.user.$safeUser",
            "",
        ) ?: ""
        // The stored per-user vendor wins, and the saved device's vendor is only a fallback.
        val vendor = lastVendor.ifBlank { deviceJson?.optString("vendor").orEmpty() }
        val nativeVendor = context.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
            .getString("active_vendor", "")
            .orEmpty()
        // activeVendor is reported only when it equals the vendor held by the native BLE store.
        // For example, "a" on the Flutter side with "" in the native store gives "".
        return mapOf(
            "userId" to userId,
            "device" to device,
            "activeVendor" to vendor.takeIf { it == nativeVendor }.orEmpty(),
            "foreground" to HealthNotificationSoundManager.isAppInForeground(),
        )
    }

    fun register(context: Context, messenger: BinaryMessenger) {
        val appContext = context.applicationContext
        MethodChannel(messenger, "lormevia/background_sync_control")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "sessionState" -> result.success(sessionState(appContext))
                    "scheduleIfEnabled" -> {
                        BackgroundAutoSyncScheduler.scheduleIfEnabled(appContext)
                        result.success(true)
                    }
                    "queueCloudBackup" -> {
                        BackgroundAutoSyncScheduler.queueCloudBackup(appContext)
                        result.success(true)
                    }
                    "refreshCompanionObservation" -> {
                        result.success(HealthCompanionRuntime.refreshObservation(appContext))
                    }
                    "setEnabled" -> {
                        // Any value other than boolean true, including a missing argument, turns
                        // sync off.
                        val enabled = call.argument<Any>("enabled") == true
                        BackgroundAutoSyncScheduler.setEnabled(appContext, enabled)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }
}
