/*
 * Stores each owner's bed and wake times in SharedPreferences and keeps one reminder alarm and one
 * notification for the current night. All schedule keys are prefixed with the owner string. Only
 * the owner read from the separate "night_sound_binding" preferences can get a current night or an
 * alarm. reschedule sets a broadcast alarm for NightSoundReminderReceiver, and remind posts the
 * notification. remind writes the night's wake day under "reminded", and markStarted writes it
 * under "started", so neither the reminder nor the current night comes back for that night.
 */
package com.lormevia.app.lormevia_app.sleep

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.lormevia.app.lormevia_app.HealthGuardSessionState
import com.lormevia.app.lormevia_app.MainActivity

import java.time.Instant
import java.time.ZoneId

class NightSoundAutoSchedule(private val context: Context) {
    private val prefs = context.getSharedPreferences("night_sound_schedule", Context.MODE_PRIVATE)
    /**
     * Looked up on every access; the !! throws if the service is unavailable.
     */
    private val alarms: AlarmManager get() = context.getSystemService(AlarmManager::class.java)!!
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Returns an empty string when nothing is bound; config treats that as no schedule, so
     * reschedule cancels.
     */
    fun getBoundOwner(): String =
        context.getSharedPreferences("night_sound_binding", Context.MODE_PRIVATE)
            .getString("owner", "").orEmpty()

    /**
     * The default of -1 marks a missing key, so both times must have been saved before a window
     * exists.
     */
    fun config(owner: String): NightSoundWindow? {
        if (owner.isEmpty()) return null
        val bedTime = prefs.getInt("$owner.bed", -1)
        val wakeTime = prefs.getInt("$owner.wake", -1)
        if (bedTime < 0 || wakeTime < 0) return null
        return NightSoundWindow(bedTime, wakeTime)
    }

    /**
     * A null window clears only the schedule keys and keeps started, reminded and automaticId.
     * commit writes synchronously and returns whether the write succeeded. This method does not
     * change the alarm.
     */
    fun save(owner: String, window: NightSoundWindow?, english: Boolean): Boolean {
        val edit = prefs.edit()
        if (window == null) {
            edit.remove("$owner.bed").remove("$owner.wake").remove("$owner.english")
        } else {
            edit.putInt("$owner.bed", window.bedMinutes)
                .putInt("$owner.wake", window.wakeMinutes)
                .putBoolean("$owner.english", english)
        }
        return edit.commit()
    }

    /**
     * Clears every key for the owner, but cancels the shared alarm and reminder only when this
     * owner is the bound one.
     */
    fun forget(owner: String) {
        prefs.edit()
            .remove("$owner.bed")
            .remove("$owner.wake")
            .remove("$owner.english")
            .remove("$owner.started")
            .remove("$owner.reminded")
            .remove("$owner.automaticId")
            .commit()
        if (owner == getBoundOwner()) cancel()
    }

    fun english(owner: String): Boolean = prefs.getBoolean("$owner.english", false)

    fun markAutomatic(owner: String, id: String): Boolean =
        prefs.edit().putString("$owner.automaticId", id).commit()

    /**
     * A null id never matches, even when no automaticId is stored.
     */
    fun isAutomatic(owner: String, id: String?): Boolean =
        id != null && prefs.getString("$owner.automaticId", null) == id

    /**
     * Nights are told apart by the string form of their wake day, so each night is marked at most
     * once.
     */
    private fun started(owner: String, night: NightSoundWindow.Night): Boolean =
        prefs.getString("$owner.started", "") == night.wakeDay.toString()

    /**
     * Returns null unless the owner is bound, the session is allowed, microphone permission is
     * granted, a window is stored, the time falls inside it and this night has not been started.
     */
    fun current(owner: String, now: Instant, zone: ZoneId): NightSoundWindow.Night? {
        if (owner != getBoundOwner() || !allowed()) return null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        val window = config(owner) ?: return null
        return window.current(now, zone)?.takeIf { !started(owner, it) }
    }

    fun markStarted(owner: String, night: NightSoundWindow.Night): Boolean =
        prefs.edit().putString("$owner.started", night.wakeDay.toString()).commit()

    /**
     * The reminder is dismissed only when the caller's wake day matches the current night and the
     * started mark was committed.
     */
    fun confirmStarted(owner: String, wakeDay: String) {
        val night = current(owner, Instant.now(), ZoneId.systemDefault()) ?: return
        if (night.wakeDay.toString() == wakeDay && markStarted(owner, night)) dismissReminder()
    }

    fun dismissReminder() {
        notifications.cancel(NOTIFICATION)
    }

    private fun allowed(): Boolean =
        HealthGuardSessionState.isActive(context) &&
            !HealthGuardSessionState.isActivitySleepOnly(context)

    fun cancel() {
        alarms.cancel(alarmIntent())
        dismissReminder()
    }

    /**
     * Cancels everything when there is no window or the session is not allowed. Otherwise the
     * alarm is set again, and the same PendingIntent replaces any earlier alarm.
     */
    fun reschedule(includeCurrent: Boolean = true) {
        val owner = getBoundOwner()
        val window = config(owner)
        if (window == null || !allowed()) {
            cancel()
            return
        }
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // A night that was already reminded is treated as no current night, so the alarm moves on
        // to the next start.
        val night = current(owner, now, zone)?.takeUnless { reminded(owner, it) }
        // Uses the raw window, not current, so the notification is cleared only once the time is
        // outside the night.
        if (window.current(now, zone) == null) {
            dismissReminder()
        }
        // Remind shortly after the current night begins, if that is still before it ends;
        // otherwise shortly after the next night starts.
        val eligibleDeadline = if (includeCurrent && night != null) {
            // For a night from 22:00 to 06:00: at 22:00:10 this gives max(22:00:45, 22:00:35) =
            // 22:00:45, which is before the end. At 05:59:50 it gives 06:00:25, which is not
            // before the end, so the next start plus 35 s is used.
            maxOf(now.plusSeconds(DELAY_SECONDS), night.start.plusSeconds(DELAY_SECONDS))
                .takeIf { it.isBefore(night.end) }
        } else {
            null
        }
        val trigger = eligibleDeadline ?: window.nextStart(now, zone).plusSeconds(DELAY_SECONDS)
        val triggerMillis = trigger.toEpochMilli()
        val pending = alarmIntent()
        try {
            // From Android 12, without exact-alarm permission the alarm is inexact; a
            // SecurityException from the exact call also falls back to the inexact one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
            }
        } catch (_: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending)
        }
    }

    fun remind() {
        val owner = getBoundOwner()
        val now = Instant.now()
        val night = current(owner, now, ZoneId.systemDefault()) ?: return
        // No reminder is posted while a recording is active or starting, or if this night was
        // already reminded.
        if (reminded(owner, night) || NightSoundService.activeId != null ||
            NightSoundService.starting
        ) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val english = english(owner)
        // Creating a channel that already exists with the same id does not add a second channel,
        // so calling this on every reminder is harmless.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "鼾声记录提醒", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = PendingIntent.getActivity(
            context, NOTIFICATION, Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(if (english) "Start tonight's snoring recording" else "开始今晚记录")
            .setContentIntent(open)
            .setTimeoutAfter((night.end.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(1L))
            .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        try {
            notifications.notify(NOTIFICATION, notification)
            // The reminded mark is written only after notify returned without a SecurityException;
            // apply saves it in the background.
            prefs.edit().putString("$owner.reminded", night.wakeDay.toString()).apply()
        } catch (_: SecurityException) {
            Unit
        }
    }

    private fun reminded(owner: String, night: NightSoundWindow.Night): Boolean =
        prefs.getString("$owner.reminded", "") == night.wakeDay.toString()

    /**
     * The same request code, target and action each time give a matching PendingIntent, so cancel
     * removes the alarm that reschedule set.
     */
    private fun alarmIntent(): PendingIntent = PendingIntent.getBroadcast(
        context, NOTIFICATION,
        Intent(context, NightSoundReminderReceiver::class.java).setAction(REMIND),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        const val REMIND = "com.caltetro.lifering.action.NIGHT_SOUND_REMINDER"
        // The reminder fires this many seconds after the chosen moment.
        private const val DELAY_SECONDS = 35L
        private const val NOTIFICATION = 4180
        private const val CHANNEL = "night_sound_bedtime"
    }
}
