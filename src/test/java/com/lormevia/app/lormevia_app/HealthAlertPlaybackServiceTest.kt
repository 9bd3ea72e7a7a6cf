/*
 * Drives HealthAlertPlaybackService through Robolectric. start queues a service intent, and the
 * test builds the service from that intent. It then advances the main looper's clock and reads the
 * foreground notification, the stop state and HealthNotificationSoundManager.diagnostics. A true
 * second argument to start ends as alert type critical and false as normal, and the third argument
 * is the delay in milliseconds.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Notification
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HealthAlertPlaybackServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aDelayedStartWaitsInTheForegroundThenPlaysAndStops() {
        assertTrue(HealthAlertPlaybackService.start(context, true, 2_000L))
        val started = shadowOf(context).nextStartedService
        // Building the service from the started intent hands startCommand the extras that start
        // put in it.
        val controller = Robolectric.buildService(HealthAlertPlaybackService::class.java, started)
            .create()
            .startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals("lormevia_health_playback_service_v1", service.lastForegroundNotification.channelId)
        // The 2,000 ms delay appears in the notification text as whole seconds.
        assertEquals(
            "Playing in 2 seconds",
            service.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        assertFalse(service.isStoppedBySelf)

        // Moving the clock 2,000 ms runs the delayed playback.
        shadowOf(Looper.getMainLooper()).idleFor(2_000L, TimeUnit.MILLISECONDS)
        // Playback ran through the background path (blocked here: no notification permission),
        // and its end stopped the service.
        shadowOf(Looper.getMainLooper()).idleFor(15_000L, TimeUnit.MILLISECONDS)
        // Only the prefix is checked here, while the unblocked play in the next test must match
        // the whole value.
        assertTrue(
            HealthNotificationSoundManager.diagnostics(context)["lastDeliveryPath"].toString()
                .startsWith("background_service_playback"),
        )
        assertEquals("critical", HealthNotificationSoundManager.diagnostics(context)["lastAlertType"])
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun aSecondReminderStartedWhileTheFirstPlaysStillPlays() {
        // Nothing blocks the sound here, and each sound lasts one second.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        // Every media file reports a duration of 1,000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val looper = shadowOf(Looper.getMainLooper())
        assertTrue(HealthAlertPlaybackService.start(context, false, 0L))
        val controller = Robolectric.buildService(
            HealthAlertPlaybackService::class.java,
            shadowOf(context).nextStartedService,
        ).create().startCommand(0, 1)
        looper.idleFor(500L, TimeUnit.MILLISECONDS)
        assertEquals("background_service_playback", HealthNotificationSoundManager.diagnostics(context)["lastDeliveryPath"])
        assertEquals("normal", HealthNotificationSoundManager.diagnostics(context)["lastAlertType"])

        // At 500 ms a critical start follows with a 2,000 ms delay, so it is due at 2,500 ms.
        assertTrue(HealthAlertPlaybackService.start(context, true, 2_000L))
        // The second intent goes to the same service instance as start id 2.
        controller.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        // The first sound ends while the second start still waits out its delay.
        looper.idleFor(1_000L, TimeUnit.MILLISECONDS)
        // At 1,500 ms the first sound is over, yet the service has not stopped itself while a
        // start is still pending.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        // At 2,500 ms the delay has passed and the critical sound has played.
        looper.idleFor(1_000L, TimeUnit.MILLISECONDS)
        assertEquals("critical", HealthNotificationSoundManager.diagnostics(context)["lastAlertType"])
        controller.destroy()
    }
}
