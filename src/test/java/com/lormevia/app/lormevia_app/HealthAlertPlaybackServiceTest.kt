package com.lormevia.app.lormevia_app

import android.app.Notification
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HealthAlertPlaybackServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aDelayedStartWaitsInTheForegroundThenPlaysAndStops() {
        assertTrue(HealthAlertPlaybackService.start(context, true, 2_000L))
        val started = shadowOf(context).nextStartedService
        val controller = Robolectric.buildService(HealthAlertPlaybackService::class.java, started)
            .create()
            .startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals("lormevia_health_playback_service_v1", service.lastForegroundNotification.channelId)
        assertEquals(
            "Playing in 2 seconds",
            service.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        assertFalse(service.isStoppedBySelf)

        shadowOf(Looper.getMainLooper()).idleFor(2_000L, TimeUnit.MILLISECONDS)
        // Playback ran through the background path (blocked here: no notification permission),
        // and its end stopped the service.
        shadowOf(Looper.getMainLooper()).idleFor(15_000L, TimeUnit.MILLISECONDS)
        assertTrue(
            HealthNotificationSoundManager.diagnostics(context)["lastDeliveryPath"].toString()
                .startsWith("background_service_playback"),
        )
        assertEquals("critical", HealthNotificationSoundManager.diagnostics(context)["lastAlertType"])
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
    }
}
