/*
 * Reacts only to the reminder-fire action, ignoring null intents and any other action.
 */
package com.lormevia.app.lormevia_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Posts the reminder for a fired alarm and schedules the next one. */
class WomensHealthReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_FIRE) return
        WomensHealthReminderScheduler.post(
            context,
            intent.getStringExtra(EXTRA_PLAN_ID).orEmpty(),
        )
        // The next alarm is scheduled after every fire, whatever post does with the plan id.
        WomensHealthReminderScheduler.scheduleNext(context)
    }

    companion object {
        const val ACTION_FIRE = "com.lormevia.app.lormevia_app.action.WOMENS_HEALTH_REMINDER"
        const val EXTRA_PLAN_ID = "plan_id"
    }
}
