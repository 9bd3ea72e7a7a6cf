// The reminder jobs from their alarms and channels. RTC alarms are fired with fireAlarm, because
// app code reads the real clock while Robolectric's alarm clock starts at 100 ms.
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.concurrent.TimeUnit

/**
 * Each test sets up one reminder job, through its scheduler or its channel, and looks for the
 * notification or alarm that job produces.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    @Before fun setUp() {
        // Alarm auto-scheduling is a static shadow setting, so tearDown switches it off again for
        // other test classes.
        ShadowAlarmManager.setAutoSchedule(true)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An active guard session and a profile for user u1, the user that most tests below pass
        // as owner.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.health.guard.session_active", true)
            .putString("flutter.lormevia_user_profile_json", "{\"userId\":\"u1\",\"gender\":\"female\"}")
            .commit()
    }
    @After fun tearDown() { ShadowAlarmManager.setAutoSchedule(false) }

    @Test fun womens() {
        // u1 is made eligible before the plan for u1 is handed over, so exactly one alarm is set,
        // one minute ahead.
        WomensHealthReminderScheduler.updateEligibility(context, "u1", true)
        WomensHealthReminderScheduler.update(context, listOf(mapOf("id" to "p1", "triggerAtMs" to System.currentTimeMillis() + 60_000L, "title" to "Cycle", "body" to "Period expected")), "u1")
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        val am = shadowOf(context.getSystemService(AlarmManager::class.java))
        am.fireAlarm(am.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val posted = manager.activeNotifications.single()
        assertEquals("Cycle", posted.notification.extras.getString(Notification.EXTRA_TITLE))
        // sleep-only -> retire
        HealthGuardSessionState.update(context, true, true)
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test fun womensIneligible() {
        // Eligibility is recorded for u2 while the plan belongs to u1, so no alarm is set.
        WomensHealthReminderScheduler.updateEligibility(context, "u2", true)
        WomensHealthReminderScheduler.update(context, listOf(mapOf("id" to "p1", "triggerAtMs" to System.currentTimeMillis() + 60_000L)), "u1")
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test fun bedtime() {
        val now = java.util.Calendar.getInstance()
        // The time of day two minutes ahead, in minutes, wrapped at 1440. For example at 23:59 it
        // is (1380 + 59 + 2) % 1440 = 1.
        val minutes = (now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE) + 2) % 1440
        BedtimeReminderScheduler.update(context, true, minutes, null, null)
        val am = shadowOf(context.getSystemService(AlarmManager::class.java))
        am.fireAlarm(am.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        // The bedtime reminder posts under id 3111.
        val posted = shadowOf(manager).getNotification(3111)
        assertNotNull(posted)
        // There is still exactly one alarm after firing, so the bedtime reminder stays scheduled
        // rather than ending after one run.
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test fun charging() {
        // The session is active and not sleep-only, and the engine is started, so posts are
        // allowed.
        HealthGuardSessionState.update(context, true, false)
        NativeHealthAlertEngine.start(context)
        // A single charging event at 100 % posts both id 3104 and id 3105.
        NativeChargingReminder.handleEvent(context, mapOf("batteryCharging" to true, "batteryPercent" to 100), "u1")
        assertNotNull(shadowOf(manager).getNotification(3104))
        assertNotNull(shadowOf(manager).getNotification(3105))
    }

    @Test fun stressWalk() {
        val engine = FlutterEngine(context)
        StressWalkReminderReceiver.register(context, engine.dartExecutor.binaryMessenger)
        var reply: Any? = null
        // 300_000 ms is five minutes. The looper is then advanced 301 seconds, one second past the
        // timer, before notification 6743 is checked.
        engine.dartExecutor.dartMessenger.call("lormevia/stress_walk_timer", "schedule", mapOf("remainingMillis" to 300_000, "title" to "Done", "body" to "Walk done"), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(a: String, b: String?, c: Any?) { reply = a }
            override fun notImplemented() {}
        })
        shadowOf(Looper.getMainLooper()).idleFor(301, TimeUnit.SECONDS)
        assertEquals("Done", shadowOf(manager).getNotification(6743)?.extras?.getString(Notification.EXTRA_TITLE))
    }

    @Test fun stressWalkWithoutCopyUsesTheDefaults() {
        val engine = FlutterEngine(context)
        StressWalkReminderReceiver.register(context, engine.dartExecutor.binaryMessenger)
        // A one-second timer with no title or body, so the notification must carry the built-in
        // text.
        engine.dartCall("lormevia/stress_walk_timer", "schedule", mapOf("remainingMillis" to 1_000))
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        val extras = shadowOf(manager).getNotification(6743)?.extras
        assertEquals(listOf("走动练习完成", "5 分钟走动已完成，回到应用查看。"), listOf(extras?.getString(Notification.EXTRA_TITLE), extras?.getString(Notification.EXTRA_TEXT)))
    }

    @Test fun session() {

        // No explicit start in this test: post is expected to succeed while the session is active
        // with keep_alive set, and to fail once update(false) ends the session.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.general.keep_alive", true).commit()
        HealthGuardSessionState.update(context, true, false)
        assertTrue(NativeHealthAlertEngine.post(context, 1, "a", "b", false))
        HealthGuardSessionState.update(context, false)
        assertFalse(NativeHealthAlertEngine.post(context, 1, "a", "b", false))
    }
}
