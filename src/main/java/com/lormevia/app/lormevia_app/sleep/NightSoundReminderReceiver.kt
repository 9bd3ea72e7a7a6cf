/*
 * Handles the reminder broadcast by showing the reminder, then always reschedules, passing true
 * for any other action, even if showing the reminder throws.
 */
package com.lormevia.app.lormevia_app.sleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NightSoundReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val schedule = NightSoundAutoSchedule(context)
        val reminder = intent.action == "com.caltetro.lifering.action.NIGHT_SOUND_REMINDER"
        try {
            if (reminder) schedule.remind()
        } finally {
            schedule.reschedule(!reminder)
        }
    }
}
