/*
 * The companion functions write settings and notification text to a private SharedPreferences
 * file, then start or stop the service. onStartCommand reads the same file to decide whether to
 * stay in the foreground. The notification is rebuilt from those stored values each time: a
 * running measurement's stage and message take precedence over the stored device status. The
 * volatile instance and foregroundActive are set by the service's own lifecycle and read by the
 * companion, so a refresh reposts only while a live instance is in the foreground and the settings
 * still allow it.
 */
package com.meltelio.sdk.ble.keepfit.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.caltetro.lifering.R
import com.lormevia.app.lormevia_app.NativeAppLocalization
import java.util.Locale

/**
 * The resident BLE service: a foreground service whose status-bar notification shows the ring's
 * connection state while resident mode (or the legacy companion keep-alive) is on. Started
 * without either, it stops at once.
 */
class SampleBleService : Service() {

    /**
     * Returning null makes the service start-only: nothing can bind to it, and it is controlled
     * only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets stop() end this object directly and lets isResidentNotificationActive tell whether
        // a service exists.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must enter the foreground even when
        // it is about to stop.
        val shown = try {
            // Building the notification can create its channel; any Throwable from here or from
            // startForeground makes shown false instead of escaping.
            val notification = buildNotification(this)
            // From Q on, the connected-device service type is passed; if the system rejects the
            // start, the catch below turns it into a stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NOTIFY_ID, notification)
            }
            true
        } catch (_: Throwable) {
            false
        }
        // A failed foreground start and disabled settings both end the service. START_NOT_STICKY
        // keeps the system from recreating it, while START_STICKY below lets the system restart
        // it, and a restart comes back through this check.
        if (!shown || !shouldRun(this)) {
            stopResident()
            return START_NOT_STICKY
        }
        // Set only after the notification is up and the settings allow running, so refresh never
        // posts for a service that is about to stop.
        foregroundActive = true
        return START_STICKY
    }

    override fun onDestroy() {
        foregroundActive = false
        // Cleared only while it still points at this object, so it never drops a reference another
        // instance set.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * The flag drops first so refresh stops reposting; then the notification is removed and the
     * service ends.
     */
    private fun stopResident() {
        foregroundActive = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        private const val CHANNEL_ID = "lormevia_ble"
        /**
         * Serves as both the notification id and the PendingIntent request code, so each rebuild
         * replaces the same notification and the same intent.
         */
        private const val NOTIFY_ID = 2101
        private const val PREFS_NAME = "lormevia_ble"
        private const val KEY_RESIDENT_ENABLED = "resident_notification_enabled"
        private const val KEY_COMPANION_KEEP_ALIVE = "companion_keep_alive"
        private const val KEY_TITLE = "resident_notification_title"
        private const val KEY_TEXT = "resident_notification_text"
        private const val KEY_MEASUREMENT_STAGE = "resident_measurement_stage"
        private const val KEY_MEASUREMENT_MESSAGE = "resident_measurement_message"

        /** Stages after which a measurement no longer shows in the notification. */
        private val FINISHED_STAGES = setOf(
            "", "idle", "done", "complete", "completed", "finished", "failed", "cancelled", "canceled", "timeout",
        )

        /**
         * Volatile so that a read on any thread sees the latest lifecycle write.
         */
        @Volatile
        private var instance: SampleBleService? = null

        @Volatile
        private var foregroundActive = false

        /**
         * Goes through the application context, so every caller reads the same file whichever
         * Context it passes.
         */
        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Either flag keeps the service running; both read false when never stored.
         */
        private fun shouldRun(context: Context): Boolean =
            prefs(context).getBoolean(KEY_RESIDENT_ENABLED, false) || isCompanionEnabled(context)

        /** Keep-alive that the companion robot once asked for; it is only cleared now. */
        fun isCompanionEnabled(context: Context): Boolean =
            prefs(context).getBoolean(KEY_COMPANION_KEEP_ALIVE, false)

        /**
         * After removal the key reads as false. SharedPreferences updates the in-memory value at
         * once, even though apply writes to disk later, so shouldRun sees the change straight
         * away.
         */
        fun clearLegacyCompanionKeepAlive(context: Context) {
            prefs(context).edit().remove(KEY_COMPANION_KEEP_ALIVE).apply()
            if (!shouldRun(context)) stop(context)
        }

        /**
         * The flag is stored before the start request because onStartCommand reads it to decide
         * whether to stay.
         */
        fun setResidentEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit().putBoolean(KEY_RESIDENT_ENABLED, enabled).apply()
            if (enabled) {
                try {
                    // ContextCompat uses startForegroundService on Android O and later and
                    // startService before that.
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, SampleBleService::class.java),
                    )
                } catch (_: Throwable) {
                    // Android may refuse a foreground start from the background; the next start
                    // from the app or the boot receiver shows the notification.
                }
            } else if (!isCompanionEnabled(context)) {
                // Turning resident mode off leaves the service running while the companion flag is
                // still set.
                stop(context)
            }
        }

        /**
         * All three must hold. For example, after setResidentEnabled(false) with the companion
         * flag set, shouldRun stays true, and the result follows the other two.
         */
        fun isResidentNotificationActive(context: Context): Boolean =
            foregroundActive && instance != null && shouldRun(context)

        /**
         * Shows the given device status in the resident notification; it is kept for later starts
         * too. The icon asset belongs to Flutter and is not packaged natively, so the status-bar
         * icon stays the Bluetooth one.
         */
        fun updateForegroundNotification(
            context: Context,
            title: String,
            text: String,
            iconAssetPath: String,
            vendor: String,
        ) {
            // The values are stored trimmed before the refresh, so they persist and appear at the
            // next start even when nothing is showing now.
            prefs(context).edit()
                .putString(KEY_TITLE, title.trim())
                .putString(KEY_TEXT, text.trim())
                .apply()
            refresh(context)
        }

        /** A running remote measurement replaces the device status until its stage finishes. */
        fun updateMeasurementExecutionState(context: Context, stage: String, message: String) {
            prefs(context).edit()
                .putString(KEY_MEASUREMENT_STAGE, stage.trim())
                .putString(KEY_MEASUREMENT_MESSAGE, message.trim())
                .apply()
            // Storing a finished stage lets the next rebuild fall back to the device status.
            refresh(context)
        }

        /**
         * A live instance is stopped through stopResident, which clears the flag and removes the
         * notification; with none, the system is asked to stop the service.
         */
        private fun stop(context: Context) {
            val running = instance
            if (running != null) {
                running.stopResident()
            } else {
                context.stopService(Intent(context, SampleBleService::class.java))
            }
        }

        private fun refresh(context: Context) {
            // Without this check, notify would post an ongoing notification that no running
            // service owns.
            if (!isResidentNotificationActive(context)) return
            context.getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFY_ID, buildNotification(context))
        }

        private fun buildNotification(context: Context): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            // The channel is created only once; later builds reuse it with its low importance and
            // no sound or vibration.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                // Low importance: the status line stays in the shade without sound or vibration.
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.ble_service_channel_name),
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = NativeAppLocalization.text(context, "resident.channelDescription")
                        setShowBadge(false)
                        setSound(null, null)
                        enableVibration(false)
                    },
                )
            }
            val prefs = prefs(context)
            // A missing or blank stored title falls back to the string resource.
            val title = prefs.getString(KEY_TITLE, null).orEmpty()
                .ifBlank { context.getString(R.string.resident_notification_title) }
            // A measurement still in progress wins; only when measurementText returns null is the
            // stored device status used.
            val text = NativeAppLocalization.notificationCopy(
                context,
                measurementText(context) ?: statusText(context, prefs.getString(KEY_TEXT, null).orEmpty()),
                "status.unknown",
            )
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .also { builder ->
                    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        // Tapping opens the app's launch activity. FLAG_UPDATE_CURRENT refreshes
                        // the single PendingIntent, and FLAG_IMMUTABLE is required for
                        // PendingIntents on Android 12 and later. A package without a launch
                        // intent gets no tap action.
                        builder.setContentIntent(
                            PendingIntent.getActivity(
                                context,
                                NOTIFY_ID,
                                launch,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    }
                }
                .build()
        }

        private fun measurementText(context: Context): String? {
            val prefs = prefs(context)
            // The stage is lowercased with Locale.ROOT so that "Done" and "DONE" match the set. A
            // missing stage reads as empty, which is in the set, so no text results.
            val stage = prefs.getString(KEY_MEASUREMENT_STAGE, null).orEmpty().lowercase(Locale.ROOT)
            if (stage in FINISHED_STAGES) return null
            val message = prefs.getString(KEY_MEASUREMENT_MESSAGE, null).orEmpty()
            // A stage "measuring" with a blank message gives the generic measurement line; with
            // message "72 bpm" it passes "Status: 72 bpm" on for translation.
            return if (message.isBlank()) {
                NativeAppLocalization.text(context, "status.prefix", NativeAppLocalization.text(context, "status.measurement"))
            } else {
                NativeAppLocalization.notificationContent(context, "Status: $message")
            }
        }

        /**
         * A "Status: …" line is translated into the app language; other text is shown as given.
         * Nothing stored yet reads as waiting for a connection.
         */
        private fun statusText(context: Context, text: String): String = when {
            text.isBlank() ->
                NativeAppLocalization.text(context, "status.prefix", NativeAppLocalization.text(context, "status.waiting"))
            // Matches either prefix in the pattern at the very start, in any case, with optional
            // whitespace and an ASCII or full-width colon. "status ：connected" matches;
            // "Connected" does not and is shown as it is.
            Regex("^(?:状态|Status)\\s*[:：]", RegexOption.IGNORE_CASE).containsMatchIn(text) ->
                NativeAppLocalization.notificationContent(context, text)
            else -> text
        }
    }
}
