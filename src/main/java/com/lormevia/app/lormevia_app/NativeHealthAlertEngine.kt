package com.lormevia.app.lormevia_app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Native delivery of health alerts while the app may be in the background. It runs only between
 * start and stop, which its callers tie to the resident notification and an active health-guard
 * session; the running flag is stored so it outlives the process.
 */
object NativeHealthAlertEngine {
    private const val PREFS_NAME = "lormevia_ble"
    private const val KEY_RUNNING = "native_health_alert_engine_running"

    fun start(context: Context) {
        val appContext = context.applicationContext
        HealthNotificationSoundManager.ensureHealthReminderChannel(appContext)
        HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(appContext)
        prefs(appContext).edit().putBoolean(KEY_RUNNING, true).apply()
    }

    fun stop(context: Context) {
        prefs(context.applicationContext).edit().putBoolean(KEY_RUNNING, false).apply()
    }

    /**
     * False when nothing was posted: the engine is stopped or notifications are not allowed. The
     * callers keep their reminder pending in that case. Posting again with an id replaces the
     * earlier notification.
     */
    fun post(
        context: Context,
        id: Int,
        title: String,
        body: String,
        critical: Boolean,
        type: String? = null,
    ): Boolean {
        val appContext = context.applicationContext
        if (!prefs(appContext).getBoolean(KEY_RUNNING, false)) return false
        if (!HealthNotificationSoundManager.canPostNotifications(appContext)) return false
        val manager = appContext.getSystemService(NotificationManager::class.java) ?: return false
        // In front of the user the notification stays silent and the sound is played directly,
        // so the user's sound settings are checked the same way as for in-app alerts.
        val foreground = HealthNotificationSoundManager.isAppInForeground()
        val channelId = when {
            foreground -> HealthNotificationSoundManager.ensureForegroundSilentChannel(appContext, critical)
            critical -> HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(appContext)
            else -> HealthNotificationSoundManager.ensureHealthReminderChannel(appContext)
        }
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(if (critical) android.R.drawable.stat_sys_warning else android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(if (critical) NotificationCompat.CATEGORY_EVENT else NotificationCompat.CATEGORY_STATUS)
            .setPriority(if (critical) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
        if (!foreground) {
            builder
                .setSound(
                    if (critical) {
                        HealthNotificationSoundManager.criticalSoundUri(appContext)
                    } else {
                        HealthNotificationSoundManager.normalSoundUri(appContext)
                    },
                )
                .setVibrate(if (critical) longArrayOf(0, 600, 200, 600, 200, 900) else longArrayOf(0, 220, 140, 260))
        }
        // A tap opens the app; the alert type rides along as the critical push type MainActivity
        // reads.
        appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let { launch ->
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (type != null) launch.putExtra("critical_push_type", type)
            builder.setContentIntent(
                PendingIntent.getActivity(
                    appContext,
                    id,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        manager.notify(id, builder.build())
        if (foreground) {
            HealthNotificationSoundManager.playForegroundAttention(appContext, critical)
        }
        return true
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
