/*
 * Handles the bedtime reminder broadcast by posting the reminder and then scheduling the next one.
 * Any other action, or a null intent, is ignored.
 */
package com.lormevia.app.lormevia_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BedtimeReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ACTION_FIRE -> {
                BedtimeReminderScheduler.postReminderNotification(context)
                BedtimeReminderScheduler.scheduleNext(context)
            }
        }
    }

    companion object {
        const val ACTION_FIRE = "com.lormevia.app.lormevia_app.action.BEDTIME_REMINDER"
    }
}
