package com.lormevia.app.lormevia_app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import cn.jpush.android.api.JPushInterface
import com.caltetro.lifering.R
import com.ryanheise.audioservice.AudioServiceActivity
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

class MainActivity : AudioServiceActivity() {

  companion object {
    private const val REMOTE_MEASUREMENT_PUSH_TYPE =
      "LIFE_COMPANION_MEASURE_REQUEST"

    // Base id for critical push notifications; a hash of the push type is added on top.
    private const val CRITICAL_NOTIFICATION_ID = 6100

    private const val JPUSH_PREFS_NAME = "lormevia_push_prefs"
    private const val JPUSH_REGISTRATION_ID_KEY = "jpush_registration_id"


        fun ensureHealthReminderChannel(context: Context): String =
            HealthNotificationSoundManager.ensureHealthReminderChannel(context)

        fun ensureHealthCriticalAlertChannel(context: Context, soundMode: String? = null): String =
            HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(context, soundMode)

        fun ensureFamilyCriticalAlertChannel(context: Context, soundMode: String? = null): String =
            HealthNotificationSoundManager.ensureFamilyCriticalAlertChannel(context, soundMode)

        fun ensureHealthGentleReminderChannel(context: Context): String =
            HealthNotificationSoundManager.ensureHealthGentleReminderChannel(context)

        fun canPostNotifications(context: Context): Boolean =
            HealthNotificationSoundManager.canPostNotifications(context)

        fun postCriticalPushNotification(
            context: Context,
            title: String,
            content: String,
            type: String
        ): Boolean {
            // Suppressed events are skipped before any channel is created.
            if (HealthGuardSessionState.suppressProductEvent(context, type)) {
                return false
            }
            if (!canPostNotifications(context)) return false
            val channelId = HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(context)
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            val typeHash = type.hashCode()
            // abs(Int.MIN_VALUE) stays negative, so that hash maps to offset 0. Ids fall in
            // 6100..106099; e.g. hash -123456 gives 23456, so id 29556.
            val notificationId = CRITICAL_NOTIFICATION_ID +
                (if (typeHash == Int.MIN_VALUE) 0 else abs(typeHash) % 100_000)
            // The request code is the notification id, so each type keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when a type repeats.
            val openIntent = criticalAlertPendingIntent(context, type, notificationId)
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSound(HealthNotificationSoundManager.criticalSoundUri(context))
                .setContentIntent(openIntent)
                .build()
            // A repeat of the same type reuses the id and replaces the shown notification instead
            // of stacking.
            manager.notify(notificationId, notification)
            return true
        }

        fun launchForRemoteMeasurementPush(context: Context, payload: Map<String, Any?>) {
            // Failures are dropped and the caller gets no signal.
            runCatching {
                // A missing or blank type falls back to the default measurement type.
                val type = payload["type"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: REMOTE_MEASUREMENT_PUSH_TYPE
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is needed when starting from a non-activity context. CLEAR_TOP with
                    // SINGLE_TOP reuses a running instance instead of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("critical_push_type", type)
                    putExtra("remote_measurement_wakeup", true)
                    putExtra("pending_push_type", type)
                    putExtra("pending_push_payload", JSONObject(payload).toString())
                }
                context.startActivity(launchIntent)
            }
        }

        fun criticalAlertPendingIntent(
            context: Context,
            type: String,
            requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("critical_push_type", type)
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun criticalSoundUri(
            context: Context,
            soundMode: String? = null
        ): Uri =
            HealthNotificationSoundManager.criticalSoundUri(context, soundMode)

        fun isCriticalPushType(type: String): Boolean {
            val normalized = type.trim().uppercase()
            if (normalized.isEmpty()) return false
            // Exclusions run before the keyword match, so "SEDENTARY_ALERT" or
            // "MEASURE_REQUEST_WARNING" is never critical.
            if (normalized.contains("STEP")) return false
            if (normalized.contains("WEEKLY_LOW")) return false
            if (normalized.contains("SEDENTARY")) return false
            if (normalized.contains("BEDTIME")) return false
            if (normalized.contains("SLEEP_REMINDER")) return false
            if (normalized.contains("LOW_ACTIVITY")) return false
            if (normalized.contains("SYNC_REQUEST")) return false
            if (normalized.contains("SYNC_NOW")) return false
            if (normalized.contains("MEASURE_REQUEST")) return false
            // Plain substring match on the uppercased type, e.g. "hr_abnormal" counts.
            return listOf("CRITICAL", "ALERT", "ABNORMAL", "ANOMALY", "WARNING")
                .any { normalized.contains(it) }
        }

        fun isRemoteMeasurementPushType(type: String): Boolean {
            val normalized = type.trim().uppercase()
            return normalized == REMOTE_MEASUREMENT_PUSH_TYPE ||
                normalized.contains("MEASURE_REQUEST") ||
                normalized.contains("REMOTE_MEASUREMENT")
        }

        private fun isFamilyCriticalPushType(type: String): Boolean {
            val normalized = type.trim().uppercase()
            // Substring match, so any type containing FAMILY or KIN qualifies.
            return normalized.contains("FAMILY") || normalized.contains("KIN")
        }

    }

    private data class NotificationDeliveryResult(
        val posted: Boolean,
        val path: String,
        val soundStarted: Boolean = false,
        val vibrationStarted: Boolean = false,
        val blockers: List<String> = emptyList(),
    )

    private fun ensureJPushReady() {
        /**
         * Without privacy consent JPush is neither started nor its registration id read.
         */
        if (!isPrivacyConsentAccepted()) return
        runCatching {
            // Parses as (flags and FLAG_DEBUGGABLE) != 0, so SDK logging follows the debuggable
            // build flag.
            val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            JPushInterface.setDebugMode(debug)
            JPushInterface.init(this)
            JPushInterface.resumePush(applicationContext)
            Log.i("LormeviaJPush", "ensureJPushReady init/resume called debug=$debug")
        }.onFailure { error ->
            Log.e("LormeviaJPush", "ensureJPushReady failed: ${error.javaClass.simpleName}: ${error.message}", error)
        }
        /**
         * Runs even if init failed, so any id the SDK already has is still saved.
         */
        persistJPushRegistrationIdIfAvailable()
    }

    private fun persistJPushRegistrationIdIfAvailable() {
        val registrationId =
            JPushInterface.getRegistrationID(applicationContext)?.trim().orEmpty()
        if (registrationId.isNotEmpty()) {
            getSharedPreferences(JPUSH_PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(JPUSH_REGISTRATION_ID_KEY, registrationId)
                .apply()
            Log.i("LormeviaJPush", "persisted registrationId length=${registrationId.length}")
        } else {
            Log.w("LormeviaJPush", "registrationId empty after init/resume")
        }
    }


    // Reads the per-install id from no-backup storage, creating it on first use; "" on failure.
    private fun localInstallId(): String =
        runCatching {
            // noBackupFilesDir is left out of backups, so a restore on another device does not
            // copy this id.
            val dir = noBackupFilesDir ?: filesDir
            if (!dir.exists()) dir.mkdirs()
            val file = java.io.File(dir, "lormevia_local_install_id.txt")
            // An empty file yields a new id, which overwrites it.
            val existing = if (file.exists()) file.readText().trim() else ""
            if (existing.isNotEmpty()) {
                existing
            } else {
                val generated = UUID.randomUUID().toString()
                file.writeText(generated)
                generated
            }
        }.getOrDefault("")

    private fun shareBleDiagnosticFile(path: String): Boolean {
        if (path.isBlank()) return false
        val file = File(path)
        if (!file.isFile) return false
        // Any failure, including a file outside the FileProvider paths, becomes false.
        return runCatching {
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file,
            )
            val shareIntent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.diagnostic_share_subject),
                )
                .putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.diagnostic_share_text),
                )
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(shareIntent, "分享 BLE 诊断日志")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Every activity that can take the share gets an explicit read grant, so access does
            // not depend on the chooser passing the flag on.
            packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
                .forEach { resolveInfo ->
                    grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            startActivity(chooser)
            true
        }.getOrDefault(false)
    }

    private fun saveImageToGallery(sourceFile: File, requestedName: String): Boolean {
        // Empty or missing sources are rejected before any gallery entry exists.
        if (!sourceFile.isFile || sourceFile.length() <= 0L) return false
        val safeName = sanitizeGalleryDisplayName(requestedName.ifBlank { sourceFile.name })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LifeRing")
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes. The
                // update below clears it.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            return try {
                resolver.openOutputStream(uri)?.use { output ->
                    sourceFile.inputStream().use { input -> input.copyTo(output) }
                } ?: return false
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            } catch (error: Throwable) {
                resolver.delete(uri, null, null)
                throw error
            }
        }

        val picturesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LifeRing")
        if (!picturesDir.exists()) picturesDir.mkdirs()
        val target = File(picturesDir, safeName)
        // An existing file with the same name is overwritten. Copy errors propagate.
        sourceFile.copyTo(target, overwrite = true)
        // Asks the media scanner to index the file so it shows up in gallery apps.
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(target)))
        return true
    }

    private fun sanitizeGalleryDisplayName(raw: String): String {
        val trimmed = raw.trim()
        // Each run of path separators, reserved characters or whitespace becomes one underscore,
        // e.g. "my meal:1" gives "my_meal_1".
        val safeChars = trimmed.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
        val base = safeChars.ifBlank { "LifeRing_meal_${System.currentTimeMillis()}.png" }
        // The check ignores case, so "a.PNG" stays as is, while "a.jpg" becomes "a.jpg.png".
        return if (base.lowercase(Locale.ROOT).endsWith(".png")) base else "$base.png"
    }

        /**
         * Prefers the id when it is a MAC, then the hint, else the trimmed id even when it is not
         * a MAC.
         */
        private fun resolveBleConnectId(id: String, addressHint: String): String {
            val cleanId = id.trim()
            val cleanHint = addressHint.trim()
            if (isBluetoothMac(cleanId)) return cleanId
            return if (isBluetoothMac(cleanHint)) cleanHint else cleanId
        }

        private fun isBluetoothMac(value: String): Boolean {
            // Needs exactly six colon-separated hex pairs in either case, e.g.
            // "aa:BB:01:02:03:04". Dash separators fail.
            return Regex("""(?i)^([0-9a-f]{2}:){5}[0-9a-f]{2}$""").matches(value.trim())
        }

}
