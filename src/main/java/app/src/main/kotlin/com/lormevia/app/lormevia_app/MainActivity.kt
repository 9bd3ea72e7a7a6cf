package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class MainActivity: AudioServiceActivity() {
    private var pendingPrivacyAuthResult: MethodChannel.Result? = null

    private fun completeBluetoothEnableAfterActivityResult(resultCode: Int, attempt: Int = 0) {
        if (isSystemBluetoothEnabled()) {
            completeBluetoothEnableRequests(true)
            return
        }
        // After RESULT_OK the adapter may not report enabled yet: recheck every
        // 250 ms, up to 12 times, before reporting failure.
        if (resultCode == RESULT_OK && attempt < 12) {
            // Polling only applies to RESULT_OK, so the adapter gets at most 12 × 250 ms = 3 s to
            // report enabled. Any other result code reports failure immediately.
            window.decorView.postDelayed({
                completeBluetoothEnableAfterActivityResult(resultCode, attempt + 1)
            }, 250)
            return
        }
        completeBluetoothEnableRequests(false)
    }

    /**
     * Allow-list of methods that may run before privacy consent; every other method name returns
     * false.
     */
    private fun isSxrMethodAllowedBeforePrivacy(method: String): Boolean = when (method) {
        "appendFlutterError",
        "onPrivacyConsentAccepted",
        "isBluetoothEnabled",
        "requestBluetoothEnable",
        "openBluetoothSettings",
        "refreshLocalizedNotificationChannels" -> true
        else -> false
    }

    private fun ensureNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7001
        )
    }

    private var f01ForegroundPrerequisitePrompted = false

    /**
     * Returns true only when the gate is already ready. Every blocking path starts a prompt and
     * returns false, so the caller must not proceed on this call.
     */
    private fun ensureF01PrerequisitesForUserAction(
        operation: F01BlePermissionGate.Operation
    ): Boolean {
        val snapshot = F01BlePermissionGate.inspect(this, operation)
        Log.i("F01BlePermission", "user_gate=${snapshot.asMap()}")
        if (snapshot.ready) return true
        return when (snapshot.blockingReason) {
            "bluetooth_disabled" -> {
                try {
                    // If the enable request throws, the user is sent to the Bluetooth settings
                    // screen instead.
                    startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (_: Throwable) {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                false
            }
            "bluetooth_scan_permission_denied",
            "bluetooth_connect_permission_denied",
            "location_permission_denied" -> {
                // Uses request code 7003, so onRequestPermissionsResult can re-inspect the gate
                // and explain any remaining denial.
                ActivityCompat.requestPermissions(
                    this,
                    f01BlePermissionsFor(operation, Build.VERSION.SDK_INT),
                    7003
                )
                false
            }
            "location_service_disabled" -> {
                AlertDialog.Builder(this)
                    .setTitle(NativeAppLocalization.text(this, "permission.location.title"))
                    .setMessage(NativeAppLocalization.text(this, "permission.location.body"))
                    .setNegativeButton(NativeAppLocalization.text(this, "permission.cancel"), null)
                    .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }.show()
                false
            }
            else -> false
        }
    }

    /**
     * The flag is set only when a dialog is actually shown. A reason that needs no prompt leaves
     * it unset, so a later call can still prompt; once shown, this instance never shows it again.
     */
    private fun maybePromptF01ForegroundPrerequisite() {
        if (f01ForegroundPrerequisitePrompted) return
        val activeVendor = getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
            .getString("active_vendor", "")
            ?.trim()
            ?.lowercase(Locale.ROOT)
        // The stored vendor is trimmed and lowercased first, so " F01 " matches. A missing key
        // gives "" and returns.
        if (activeVendor != "f01") return
        val snapshot = F01BlePermissionGate.inspect(
            this, F01BlePermissionGate.Operation.CONNECT
        )
        val message = when (snapshot.blockingReason) {
            "bluetooth_disabled" ->
                NativeAppLocalization.text(this, "permission.bluetooth.disabled")
            "bluetooth_connect_permission_denied" ->
                NativeAppLocalization.text(this, "permission.bluetooth.denied")
            else -> return
        }
        f01ForegroundPrerequisitePrompted = true
        Log.i("F01BlePermission", "foreground_gate=${snapshot.asMap()}")
        AlertDialog.Builder(this)
            .setTitle(NativeAppLocalization.text(this, "permission.bluetooth.title"))
            .setMessage(message)
            .setNegativeButton(NativeAppLocalization.text(this, "permission.later"), null)
            .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                startActivity(
                    if (snapshot.blockingReason == "bluetooth_disabled") {
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    } else {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    }
                )
            }.show()
    }

    private fun canPostNotifications(): Boolean {
        return Companion.canPostNotifications(this)
    }

    private fun postHealthReminderNotification(
        id: Int,
        title: String,
        text: String,
        critical: Boolean = false,
        alertLevel: String? = null,
        soundProfile: String? = null,
        playbackAlreadyScheduled: Boolean = false,
    ): MainActivity.NotificationDeliveryResult {
        // Only critical alerts are suppressed in sleep-only presentation. Plain reminders still go
        // through.
        if (critical && HealthGuardSessionState.isActivitySleepOnly(this)) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                reason = "account_presentation",
            )
        }
        if (!canPostNotifications()) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                reason = "notification_permission_blocked",
            )
        }
        val manager = getSystemService(NotificationManager::class.java)
            ?: return MainActivity.NotificationDeliveryResult(
                posted = false,
                reason = "notification_manager_unavailable",
            )
        val channelId = if (critical) {
            HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(this, alertLevel)
        } else {
            HealthNotificationSoundManager.ensureHealthReminderChannel(this)
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 220, 140, 260))
            .setSound(
                if (critical) {
                    HealthNotificationSoundManager.criticalSoundUri(this, alertLevel)
                } else {
                    HealthNotificationSoundManager.normalSoundUri(this)
                }
            )
        if (critical) {
            val launchPendingIntent = criticalAlertPendingIntent(
                context = this,
                type = "HEALTH_CRITICAL_ALERT",
                notifyId = id.coerceAtLeast(2001),
            )
            builder
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(launchPendingIntent)
        } else {
            builder
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(longArrayOf(0, 220, 140, 260))
        }
        val notification = builder.build()
        // Ids below 2001 are raised to 2001, so id 5 and id 12 both post into slot 2001 and
        // replace each other. The critical content intent uses the same coerced id.
        manager.notify(id.coerceAtLeast(2001), notification)
        // Both successful paths report the same flags and differ only in reason.
        if (playbackAlreadyScheduled) {
            return MainActivity.NotificationDeliveryResult(
                posted = true,
                reason = "background_service_scheduled",
                fallbackSoundCompleted = true,
                foregroundAudioPlaybackUsed = true,
            )
        }
        return MainActivity.NotificationDeliveryResult(
            posted = true,
            reason = "background_system_channel",
            fallbackSoundCompleted = true,
            foregroundAudioPlaybackUsed = true,
        )
    }

    private fun postFamilyCriticalAlertNotification(
        id: Int,
        title: String,
        text: String,
        soundProfile: String? = null,
    ): MainActivity.NotificationDeliveryResult {
        // Family critical alerts are always suppressed in sleep-only presentation.
        if (HealthGuardSessionState.isActivitySleepOnly(this)) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                reason = "account_presentation",
            )
        }
        if (!canPostNotifications()) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                reason = "notification_permission_blocked",
            )
        }
        val channelId = HealthNotificationSoundManager.ensureFamilyCriticalAlertChannel(
            this,
            soundProfile,
        )
        val manager = getSystemService(NotificationManager::class.java)
            ?: return MainActivity.NotificationDeliveryResult(
                posted = false,
                reason = "notification_manager_unavailable",
            )
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launchIntent.putExtra("critical_push_type", "FAMILY_CRITICAL_ALERT")
        // The request code is the coerced id, so different alert ids get separate PendingIntents.
        // FLAG_UPDATE_CURRENT replaces the extras when an id is reused. Any id below 5200 maps to
        // 5200.
        val launchPendingIntent = PendingIntent.getActivity(
            this,
            id.coerceAtLeast(5200),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(HealthNotificationSoundManager.criticalSoundUri(this, soundProfile))
            .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(launchPendingIntent)
            .build()
        manager.notify(id.coerceAtLeast(5200), notification)
        return MainActivity.NotificationDeliveryResult(
            posted = true,
            reason = "background_system_channel",
            fallbackSoundCompleted = true,
            foregroundAudioPlaybackUsed = true,
        )
    }

    private fun previewCriticalAlertSound(soundProfile: String? = null): Boolean {
        return HealthNotificationSoundManager.playForegroundAttention(
            context = this,
            critical = true,
        ).soundStarted
    }

    private fun maybeRequestNotificationPermissionOnFirstConnect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val sp = getSharedPreferences("lormevia_ble", MODE_PRIVATE)
        val count = sp.getInt("notification_ask_count", 0)
        if (count >= 2) {
            return
        }
        // The counter is bumped before the system dialog appears, so a dismissed or denied prompt
        // still counts. The user is asked at most twice.
        sp.edit().putInt("notification_ask_count", count + 1).apply()
        ensureNotificationPermissionIfNeeded()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 7003) {
            val snapshot = F01BlePermissionGate.inspect(this)
            Log.i("F01BlePermission", "permission_result=${snapshot.asMap()}")
            // All three "*_permission_denied" reasons end this way, so any denied BLE or location
            // permission leads to the app-details screen.
            if (!snapshot.ready &&
                snapshot.blockingReason.endsWith("permission_denied")
            ) {
                AlertDialog.Builder(this)
                    .setTitle(NativeAppLocalization.text(this, "permission.bluetooth.title"))
                    .setMessage(NativeAppLocalization.text(this, "permission.bluetooth.notEnabled"))
                    .setNegativeButton(NativeAppLocalization.text(this, "permission.later"), null)
                    .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }.show()
            }
            // This is a separate check from the denied case, because location can be granted while
            // the location service itself is off.
            if (snapshot.blockingReason == "location_service_disabled") {
                AlertDialog.Builder(this)
                    .setTitle(NativeAppLocalization.text(this, "permission.location.title"))
                    .setMessage(NativeAppLocalization.text(this, "permission.location.body"))
                    .setNegativeButton(NativeAppLocalization.text(this, "permission.later"), null)
                    .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }.show()
            }
            return
        }
        if (requestCode != 7001) {
            return
        }
        // Only POST_NOTIFICATIONS is requested under 7001, so the first entry is the one to check.
        // An empty result, as from a cancelled request, is treated as not granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant pins the counter at the limit, so the first-connect prompt never runs again.
            getSharedPreferences("lormevia_ble", MODE_PRIVATE)
                .edit()
                .putInt("notification_ask_count", 2)
                .apply()
            ensureBleServiceStarted()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pending Flutter result is answered once and then cleared. A MethodChannel.Result
        // must not be replied to twice, and a later result with this code then finds null and does
        // nothing.
        if (requestCode == reqWomensHealthPrivacy) {
            pendingPrivacyAuthResult?.success(resultCode == Activity.RESULT_OK)
            pendingPrivacyAuthResult = null
            return
        }
        // 7002 is the Bluetooth enable request. Its result goes to the polling check.
        if (requestCode != 7002) return
        completeBluetoothEnableAfterActivityResult(resultCode)
    }

    private fun hasLifeCompanionScanPermission(): Boolean {
        return BleScanEnvironment.permissionsGranted(this)
    }

    private fun hasLifeCompanionConnectPermission(): Boolean {
        // Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun safeLifeCompanionDeviceName(result: ScanResult): String {
        // Reading the device name requires the connect permission.
        return try {
            // Gives "" when the permission is missing, the device or name is null, or the read
            // throws SecurityException.
            if (!hasLifeCompanionConnectPermission()) "" else result.device?.name.orEmpty()
        } catch (_: SecurityException) {
            ""
        }
    }

    private fun safeLifeCompanionDeviceAddress(result: ScanResult): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !hasLifeCompanionConnectPermission()
            ) {
                ""
            } else {
                // Gives "" when the permission is missing, the device is null, or the read throws
                // SecurityException.
                result.device?.address.orEmpty()
            }
        } catch (_: SecurityException) {
            ""
        }
    }

    private fun ByteArray.toLifeCompanionHex(): String {
        // Masking with 0xFF keeps negative bytes to two digits: -1 formats as "FF" rather than
        // "FFFFFFFF".
        return joinToString(separator = "") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
    }

    private fun formatLifeCompanionMac(value: String?): String {
        // Keeps only hex characters, so separators and case do not matter. For example,
        // "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Anything that does not leave exactly 12
        // digits gives "".
        val canonical = value.orEmpty()
            .filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            .uppercase()
        if (canonical.length != 12) return ""
        return canonical.chunked(2).joinToString(":")
    }

    private fun parseLifeCompanionMacFromName(
        name: String,
    ): String {
        // Takes the first run of exactly 12 hex digits bounded by the start or end of the name,
        // '_', '-' or whitespace. For example, "Band_A1B2C3D4E5F6" gives "A1:B2:C3:D4:E5:F6",
        // while "BandA1B2C3D4E5F6" or a 13-digit run gives "".
        val match = Regex("(?:^|[_\\-\\s])([0-9A-Fa-f]{12})(?:$|[_\\-\\s])")
            .find(name.trim())
        return formatLifeCompanionMac(match?.groupValues?.getOrNull(1))
    }

}
