/*
 * Schedules and shows a single "walk finished" notification driven from Flutter. register installs
 * a method channel whose "schedule" call sets one wake-up alarm that fires this receiver after the
 * requested delay, carrying the title and body as extras. "cancel" removes both the pending alarm
 * and any notification already shown. Scheduling, cancelling and showing all share the same action
 * and the REQUEST value, so each new call replaces the previous alarm or notification rather than
 * adding another.
 */
package com.lormevia.app.lormevia_app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class StressWalkReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts carrying any other action are ignored, and nothing is posted when
        // HealthNotificationSoundManager.canPostNotifications returns false for this context.
        if (intent?.action != ACTION || !HealthNotificationSoundManager.canPostNotifications(context)) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating the channel on every delivery keeps it present; re-creating a channel with an
        // existing id does not make a duplicate.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "走动练习提醒", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Falls back to an explicit MainActivity intent when the package reports no launch intent.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        // NEW_TASK is required to start an activity from a receiver's non-activity context;
        // SINGLE_TOP reuses an instance already on top instead of stacking another.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(
            context,
            REQUEST,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Missing or empty extras fall back to the default texts, so a "title" of "" still gets
        // the built-in heading.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(intent.getStringExtra("title")?.takeIf { it.isNotEmpty() } ?: "走动练习完成")
            .setContentText(intent.getStringExtra("body")?.takeIf { it.isNotEmpty() } ?: "5 分钟走动已完成，回到应用查看。")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Using REQUEST as the notification id lets a later notification replace this one and lets
        // "cancel" remove it by the same id.
        manager.notify(REQUEST, notification)
    }

    companion object {
        private const val ACTION = "com.lormevia.app.lormevia_app.STRESS_WALK_FINISHED"
        private const val CHANNEL = "stress_walk_completion"
        private const val REQUEST = 6743

        /**
         * PendingIntent identity depends on the component, action and request code, not extras, so
         * the empty-extra call from "cancel" matches the alarm set by "schedule";
         * FLAG_UPDATE_CURRENT rewrites the stored extras with the newest title and body.
         */
        private fun pending(context: Context, title: String = "", body: String = ""): PendingIntent {
            val intent = Intent(context, StressWalkReminderReceiver::class.java).apply {
                action = ACTION
                putExtra("title", title)
                putExtra("body", body)
            }
            return PendingIntent.getBroadcast(
                context,
                REQUEST,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /**
         * The handler keeps the given context and reads the alarm service per call, answering
         * "unavailable" if that service is missing.
         */
        fun register(context: Context, messenger: BinaryMessenger) {
            MethodChannel(messenger, "lormevia/stress_walk_timer").setMethodCallHandler { call, result ->
                val alarm = context.getSystemService(AlarmManager::class.java)
                    ?: return@setMethodCallHandler result.error(
                        "unavailable",
                        "Alarm manager unavailable",
                        null,
                    )
                when (call.method) {
                    "schedule" -> {
                        // Dart may send an Int or a Long, hence Number; a missing, zero or
                        // negative value becomes 1 ms, e.g. -500 yields 1.
                        val remaining = (call.argument<Number>("remainingMillis")?.toLong() ?: 0L)
                            .coerceAtLeast(1L)
                        val operation = pending(
                            context,
                            call.argument<String>("title").orEmpty(),
                            call.argument<String>("body").orEmpty(),
                        )
                        // Cancelling first guarantees only one walk alarm is pending at a time.
                        alarm.cancel(operation)
                        try {
                            // Below Android 12 exact alarms need no permission; from 12 on,
                            // canScheduleExactAlarms decides.
                            val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                alarm.canScheduleExactAlarms()
                            // Elapsed-realtime time keeps counting through sleep and ignores
                            // wall-clock changes, matching ELAPSED_REALTIME_WAKEUP; e.g. 1,000,000
                            // + 300,000 fires at 1,300,000.
                            val at = SystemClock.elapsedRealtime() + remaining
                            if (exact) {
                                alarm.setExactAndAllowWhileIdle(
                                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    at,
                                    operation,
                                )
                            } else {
                                // The inexact variant still wakes the device but lets the system
                                // defer delivery.
                                alarm.setAndAllowWhileIdle(
                                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    at,
                                    operation,
                                )
                            }
                            // Reports whether the alarm is exact and whether notifications can
                            // currently be posted.
                            result.success(
                                mapOf(
                                    "exact" to exact,
                                    "notifications" to HealthNotificationSoundManager.canPostNotifications(context),
                                ),
                            )
                        } catch (exception: SecurityException) {
                            // Scheduling can throw SecurityException; it is returned to Dart as
                            // "alarm_denied".
                            result.error("alarm_denied", exception.message, null)
                        }
                    }
                    "cancel" -> {
                        // Removes a pending alarm and any notification already shown, covering
                        // both before and after it fires.
                        alarm.cancel(pending(context))
                        context.getSystemService(NotificationManager::class.java)?.cancel(REQUEST)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
