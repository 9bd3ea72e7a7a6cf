/*
 * Fires MensHealthReminderReceiver with ACTION_FIRE while a plan list and an owner are stored. It
 * checks that the receiver cancels only its own notification ids and removes both stored keys.
 */
package com.lormevia.app.lormevia_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MensHealthReminderReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aFiredReminderRetiresThePlansAndOnlyItsOwnNotifications() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT))
        // Ids 3600 and 3799 are expected to be cancelled, while 3599 and 3800, one step outside
        // each of them, stay posted. This pins both edges of the ids the receiver clears.
        listOf(3599, 3600, 3799, 3800).forEach {
            manager.notify(it, Notification.Builder(context, "c").setSmallIcon(android.R.drawable.stat_notify_more).build())
        }
        val prefs = context.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
        // The plan list is empty but present, and both keys are expected to be removed, not just
        // emptied.
        prefs.edit().putString("mens_health_reminder_plans", "[]").putString("mens_wellness_plan_owner", "u1").commit()

        MensHealthReminderReceiver().onReceive(context, Intent(MensHealthReminderReceiver.ACTION_FIRE))

        assertEquals(listOf(3599, 3800), manager.activeNotifications.map { it.id }.sorted())
        assertFalse(prefs.contains("mens_health_reminder_plans"))
        assertFalse(prefs.contains("mens_wellness_plan_owner"))
    }
}
