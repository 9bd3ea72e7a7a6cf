/*
 * Drives the "activity_attention" method channel as Dart would, through a real FlutterEngine's
 * messenger on a Robolectric activity. Reply records whichever of the three result callbacks
 * fires. One test covers, in order, the status map, the calendar permission request and an unknown
 * method.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityAttentionContextTest {
    private class Reply : MethodChannel.Result {
        /**
         * The value starts as a sentinel, so a call that never answers fails the equality checks
         * instead of passing as null.
         */
        var value: Any? = "unanswered"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error:$errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    @Test
    fun statusReportsCalendarAndDoNotDisturbAndThePermissionIsAskedFor() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = FlutterEngine(activity)
        ActivityAttentionContext.register(activity, engine.dartExecutor.binaryMessenger)
        val dart = engine.dartExecutor.dartMessenger
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        // Policy access and the priority filter are set before the status call, so the status
        // reports system DND as on. Calendar permission is never granted, so the calendar keys
        // stay false.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)

        val status = Reply()
        dart.call("activity_attention", "status", null, status)
        assertEquals(
            mapOf(
                "calendarPermissionGranted" to false,
                "notificationPolicyAccessGranted" to true,
                "inCalendarMeeting" to false,
                "inSystemDnd" to true,
            ),
            status.value,
        )

        val request = Reply()
        dart.call("activity_attention", "requestCalendarPermission", null, request)
        // The call answers false at once, since the permission is still missing, while the
        // activity records a READ_CALENDAR request.
        assertEquals(false, request.value)
        assertTrue(
            shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_CALENDAR),
        )

        val unknown = Reply()
        dart.call("activity_attention", "nope", null, unknown)
        assertEquals("notImplemented", unknown.value)
    }
}
