/*
 * Tests NativeHealthAlertEngine.post: whether it posts at all, and which channel the notification
 * lands on. A post succeeds only between start and stop and while POST_NOTIFICATIONS is granted.
 * The channel follows the foreground flag held by HealthNotificationSoundManager. The permission
 * is granted before each test and the flag is cleared after each, because the flag is
 * process-wide.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeHealthAlertEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    @Before
    fun grantNotifications() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun backgroundAgain() {
        HealthNotificationSoundManager.setAppInForeground(false)
    }

    @Test
    fun aStartedEnginePostsACriticalAlertOnTheAudibleCriticalChannel() {
        NativeHealthAlertEngine.start(context)

        // The last argument comes back as the critical_push_type extra of the tap intent, checked
        // at 305.
        assertTrue(NativeHealthAlertEngine.post(context, 3102, "High BP", "150/95 mmHg", true, "HEALTH_CRITICAL_ALERT"))

        val posted = shadowOf(manager).getNotification(3102)
        assertNotNull(posted)
        assertEquals("lormevia_banner_critical_system_v1", posted.channelId)
        assertEquals("High BP", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("150/95 mmHg", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the Intent wrapped by the notification's content PendingIntent.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("HEALTH_CRITICAL_ALERT", tap.getStringExtra("critical_push_type"))
    }

    @Test
    fun inFrontOfTheUserTheAlertGoesToTheSilentForegroundChannel() {
        NativeHealthAlertEngine.start(context)
        // The foreground flag is set after start, so the app counts as in front of the user when
        // the post is made.
        HealthNotificationSoundManager.setAppInForeground(true)

        assertTrue(NativeHealthAlertEngine.post(context, 3104, "Charging reminder", "Started", false))

        val posted = shadowOf(manager).getNotification(3104)
        assertEquals("lormevia_health_foreground_silent_v1", posted.channelId)
        // The foreground channel is created without a sound.
        assertNull(manager.getNotificationChannel(posted.channelId).sound)
        // The sound is played directly and recorded as the last delivery.
        assertTrue(
            HealthNotificationSoundManager.diagnostics(context)["lastDeliveryPath"].toString()
                .startsWith("foreground_active_playback"),
        )
    }

    @Test
    fun nothingIsPostedWhileStoppedOrWithoutNotificationPermission() {
        // Before any start, post answers false.
        assertFalse(NativeHealthAlertEngine.post(context, 3104, "t", "b", false))

        NativeHealthAlertEngine.start(context)
        // After stop, post answers false again, just as before start.
        NativeHealthAlertEngine.stop(context)
        assertFalse(NativeHealthAlertEngine.post(context, 3104, "t", "b", false))

        NativeHealthAlertEngine.start(context)
        // Denying the permission after start is enough to refuse the post, and no notification
        // with that id exists afterwards.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(NativeHealthAlertEngine.post(context, 3104, "t", "b", false))
        assertNull(shadowOf(manager).getNotification(3104))
    }
}
