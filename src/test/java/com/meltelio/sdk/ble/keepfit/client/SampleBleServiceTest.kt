/*
 * Drives the resident foreground service under Robolectric through its static entry points and
 * reads back what it shows from shadows. setResidentEnabled(true) is expected to start the service
 * by an intent, which the first test feeds to Robolectric's service controller. The notification
 * is checked by its title and EXTRA_TEXT. Turning resident mode off must take the service out of
 * the foreground and make it stop itself. Status and measurement updates are read from the
 * notification posted under id 2101.
 */
package com.meltelio.sdk.ble.keepfit.client

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SampleBleServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun text(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun enabledShowsTheResidentNotificationAndDisabledDropsIt() {
        SampleBleService.setResidentEnabled(context, true)
        // nextStartedService takes the intent from Robolectric's record of started services, so
        // the service below runs with exactly what setResidentEnabled sent.
        val started = shadowOf(context).nextStartedService
        assertEquals(SampleBleService::class.java.name, started.component?.className)

        // create then startCommand runs onCreate and onStartCommand on one instance; flags 0 and
        // start id 1 describe a single plain start.
        val controller = Robolectric.buildService(SampleBleService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertTrue(SampleBleService.isResidentNotificationActive(context))
        assertEquals("LifeRing", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Status: Waiting for connection", text(service.lastForegroundNotification))

        // Switching off is checked on the same running instance, which must leave the foreground
        // and call stopSelf.
        SampleBleService.setResidentEnabled(context, false)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertFalse(SampleBleService.isResidentNotificationActive(context))
        controller.destroy()
    }

    @Test
    fun startedWithoutResidentModeItLeavesAtOnce() {
        // A bare Intent is a start that did not come from setResidentEnabled; with resident mode
        // never turned on here, the service is expected to stop itself during onStartCommand.
        val controller = Robolectric.buildService(SampleBleService::class.java, Intent()).create().startCommand(0, 1)

        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(SampleBleService.isResidentNotificationActive(context))
        controller.destroy()
    }

    @Test
    fun statusAndMeasurementUpdatesRewriteTheShownNotification() {
        SampleBleService.setResidentEnabled(context, true)
        val controller = Robolectric.buildService(SampleBleService::class.java).create().startCommand(0, 1)
        val manager = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))

        // The status line goes in in Chinese and is expected on the notification in English, with
        // the battery figure carried over.
        SampleBleService.updateForegroundNotification(context, "SY02", "状态：已连接 · 当前电量：85%", "assets/images/logoV1.png", "rw")
        assertEquals("SY02", manager.getNotification(2101).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Status: Connected · Battery 85%", text(manager.getNotification(2101)))

        // While a measurement runs, its state replaces the device status line.
        SampleBleService.updateMeasurementExecutionState(context, "measuring", "")
        assertEquals("Status: Health measurement in progress", text(manager.getNotification(2101)))

        // A finished measurement gives the line back to the device status.
        SampleBleService.updateMeasurementExecutionState(context, "completed", "")
        assertEquals("Status: Connected · Battery 85%", text(manager.getNotification(2101)))
        controller.destroy()
    }
}
