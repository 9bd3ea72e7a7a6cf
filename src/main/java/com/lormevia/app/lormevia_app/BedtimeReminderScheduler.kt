/*
 * Stores the bedtime reminder settings in shared preferences, arms one wake-up alarm for the next
 * occurrence of that time, and posts at most one reminder notification per calendar day. update
 * writes the settings and then calls either scheduleNext or cancel. scheduleNext rereads the
 * preferences itself, so it can also be called on its own. Scheduling and cancelling find the
 * alarm through the same broadcast PendingIntent identity (request code, receiver class and
 * action), so cancel can only find what scheduleNext created.
 */
package com.lormevia.app.lormevia_app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Calendar

/**
 * Keeps one daily bedtime alarm that is rearmed through scheduleNext; settings and the
 * last-notified day live in the "lormevia_ble" preferences.
 */
object BedtimeReminderScheduler {
    private const val PREFS_NAME = "lormevia_ble"
    private const val KEY_BEDTIME_ENABLED = "bedtime_reminder_enabled"
    private const val KEY_BEDTIME_MINUTES = "bedtime_reminder_minutes"
    private const val KEY_TITLE = "bedtime_reminder_title"
    private const val KEY_CONTENT = "bedtime_reminder_content"
    private const val KEY_LAST_DAY = "bedtime_reminder_last_day"
    /**
     * The request code is part of the PendingIntent identity, so it must stay the same between
     * scheduleNext and cancel.
     */
    private const val REQUEST_CODE = 9011
    private const val NOTIFY_ID = 3111

    /**
     * When title or content is null or blank, its key is removed, so the notification falls back
     * to the localized defaults.
     */
    fun update(
        context: Context,
        enabled: Boolean,
        bedtimeMinutes: Int?,
        title: String?,
        content: String?,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_BEDTIME_ENABLED, enabled)
            .also { editor ->
                if (bedtimeMinutes == null) {
                    editor.remove(KEY_BEDTIME_MINUTES)
                } else {
                    // The value is clamped to the minutes of one day, 0 to 1439. For example, 1500
                    // is stored as 1439, which is 23:59.
                    editor.putInt(KEY_BEDTIME_MINUTES, bedtimeMinutes.coerceIn(0, 1439))
                }
            }
            .also { editor ->
                if (title.isNullOrBlank()) editor.remove(KEY_TITLE) else editor.putString(KEY_TITLE, title.trim())
            }
            .also { editor ->
                if (content.isNullOrBlank()) editor.remove(KEY_CONTENT) else editor.putString(KEY_CONTENT, content.trim())
            }
            .apply()
        // apply() updates the in-memory preferences right away, so scheduleNext reads the values
        // that were just written.
        if (enabled && bedtimeMinutes != null) {
            scheduleNext(context)
        } else {
            cancel(context)
        }
    }

    /**
     * An inactive session, a disabled reminder or missing minutes each cancel the alarm instead of
     * arming it.
     */
    fun scheduleNext(context: Context) {
        if (!HealthGuardSessionState.isActive(context)) {
            suspendForSession(context)
            return
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_BEDTIME_ENABLED, false)
        val bedtimeMinutes = if (prefs.contains(KEY_BEDTIME_MINUTES)) {
            prefs.getInt(KEY_BEDTIME_MINUTES, 0).coerceIn(0, 1439)
        } else {
            null
        }
        if (!enabled || bedtimeMinutes == null) {
            cancel(context)
            return
        }

        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val operation = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        val triggerAt = nextTriggerMillis(bedtimeMinutes)
        // Cancelling the matching intent first leaves only one pending trigger.
        alarmManager.cancel(operation)
        // From Android 12, exact alarms need the exact-alarm permission. Without it, the inexact
        // setAndAllowWhileIdle is used, which may fire after bedtime. Below Android 12, exact
        // alarms are always used.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms() ->
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ->
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
            else -> alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE returns null when nothing was scheduled, so this method then does
        // nothing. Cancelling the PendingIntent itself makes later lookups return null.
        val operation = pendingIntent(context, PendingIntent.FLAG_NO_CREATE) ?: return
        alarmManager.cancel(operation)
        operation.cancel()
    }

    fun suspendForSession(context: Context) {
        cancel(context)
    }

    fun postReminderNotification(context: Context) {
        if (!HealthGuardSessionState.isActive(context)) return
        if (!HealthNotificationSoundManager.canPostNotifications(context)) return
        val today = dayKey(Calendar.getInstance())
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If a notification was already posted under today's key, nothing is shown again that day.
        // The key is stored only after notify succeeds.
        if (prefs.getString(KEY_LAST_DAY, "") == today) return

        val channelId = HealthNotificationSoundManager.ensureHealthReminderChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val storedTitle = prefs.getString(KEY_TITLE, null).orEmpty()
        // The content key is either absent or non-blank, because update removes blank values. The
        // getString default therefore covers the missing case.
        val title = storedTitle.ifBlank { NativeAppLocalization.text(context, "bedtime.title") }
        val body = prefs.getString(KEY_CONTENT, NativeAppLocalization.text(context, "bedtime.body"))
            ?: NativeAppLocalization.text(context, "bedtime.body")
        val localizedTitle = NativeAppLocalization.notificationCopy(context, title, "bedtime.title")
        val localizedBody = NativeAppLocalization.notificationCopy(context, body, "bedtime.body")
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(localizedTitle)
            .setContentText(localizedBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(localizedBody))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(HealthNotificationSoundManager.normalSoundUri(context))
            .setVibrate(longArrayOf(0, 90))
            .build()
        manager.notify(NOTIFY_ID, notification)
        prefs.edit().putString(KEY_LAST_DAY, today).apply()
    }

    /**
     * For example, 1350 minutes gives 22:30:00.000 today. If the current time is 22:30 or later,
     * the trigger is not after now, so it moves to 22:30 tomorrow.
     */
    private fun nextTriggerMillis(bedtimeMinutes: Int): Long {
        val now = Calendar.getInstance()
        val trigger = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, bedtimeMinutes / 60)
            set(Calendar.MINUTE, bedtimeMinutes % 60)
        }
        if (!trigger.after(now)) {
            trigger.add(Calendar.DAY_OF_YEAR, 1)
        }
        return trigger.timeInMillis
    }

    private fun pendingIntent(context: Context, extraFlags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, BedtimeReminderReceiver::class.java).apply {
                action = "com.lormevia.app.lormevia_app.action.BEDTIME_REMINDER"
            },
            extraFlags or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Calendar.MONTH counts from zero, so month index 2 with day 7 produces the suffix 0307.
     */
    private fun dayKey(calendar: Calendar): String =
        "${calendar.get(Calendar.YEAR)}${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}${calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')}"
}
