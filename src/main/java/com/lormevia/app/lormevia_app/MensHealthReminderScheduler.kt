/*
 * Every public entry point runs the same teardown. The teardown removes the stored plan keys,
 * cancels any matching pending alarm and dismisses active notifications with ids 3600 to 3799. It
 * always returns true.
 */
package com.lormevia.app.lormevia_app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object MensHealthReminderScheduler {
    private const val NOTIFY_ID_BASE = 3600
    private const val REQUEST_CODE = 9042
    private const val PREFS_NAME = "lormevia_ble"
    fun update(context: Context, rawPlans: List<Any?>, owner: String = ""): Boolean {
        return retire(context)
    }

    fun scheduleNext(context: Context): Boolean {
        return retire(context)
    }

    fun post(context: Context, planId: String) {
        retire(context)
    }

    /**
     * Preferences are cleared with apply(), which writes asynchronously. Teardown therefore
     * finishes before the write is known to be persisted.
     */
    private fun retire(context: Context): Boolean {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove("mens_health_reminder_plans")
            .remove("mens_wellness_plan_owner")
            .apply()
        val intent = Intent(context, MensHealthReminderReceiver::class.java).apply {
            action = MensHealthReminderReceiver.ACTION_FIRE
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the cancel only
        // runs for an alarm that is already registered. Matching uses request code 9042 and the
        // intent's component and action.
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
        if (pendingIntent != null) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            alarmManager?.cancel(pendingIntent)
            pendingIntent.cancel()
        }
        // A missing NotificationManager skips the notification sweep but still reports true.
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return true
        notificationManager.activeNotifications
            .filter { it.id in NOTIFY_ID_BASE until NOTIFY_ID_BASE + 200 }
            .forEach { notificationManager.cancel(it.id) }
        return true
    }
}
