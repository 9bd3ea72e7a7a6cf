/*
 * Handles the reminder broadcast. It ignores null or foreign actions and passes the matching
 * action to the scheduler. ACTION_FIRE must match the action the scheduler builds.
 */
package com.lormevia.app.lormevia_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MensHealthReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_FIRE) return
        MensHealthReminderScheduler.scheduleNext(context)
    }

    companion object {
        const val ACTION_FIRE = "com.lormevia.app.lormevia_app.action.MENS_HEALTH_REMINDER"
        const val EXTRA_PLAN_ID = "plan_id"
    }
}
