/*
 * Tests two frame-rate policies on a Robolectric activity. One sets the window's preferred refresh
 * rate from the default display's modes and clears it again. The other switches a
 * FlutterSurfaceView's requested frame-rate category as the policy is resumed and paused.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import io.flutter.embedding.android.FlutterSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class FrameRatePoliciesTest {
    @Test
    fun theWindowAsksForTheDisplaysHighestValidModeAndClearReleasesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Of 60, 120 and infinity, infinity is not a usable rate, so the highest valid mode is
        // 120, as asserted below.
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY,
            Display.Mode(1080, 2400, 60f),
            Display.Mode(1080, 2400, 120f),
            Display.Mode(1080, 2400, Float.POSITIVE_INFINITY),
        )
        val display = activity.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)

        HighRefreshRateWindowPolicy.requestMaximum(activity.window, display)
        assertEquals(120f, activity.window.attributes.preferredRefreshRate)

        HighRefreshRateWindowPolicy.clear(activity.window)
        // A preferred refresh rate of 0 means the window states no preference.
        assertEquals(0f, activity.window.attributes.preferredRefreshRate)
    }

    @Test
    fun theFlutterSurfaceAsksForAHighFrameRateOnlyWhileResumed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val surface = FlutterSurfaceView(activity)
        val policy = FlutterSurfaceFrameRatePolicy(surface, activity.getSystemService(DisplayManager::class.java)!!)

        policy.resume()
        assertEquals(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH, surface.requestedFrameRate)
        policy.pause()
        // Pausing returns the surface to the default category rather than to a low one.
        assertEquals(View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT, surface.requestedFrameRate)
    }
}
