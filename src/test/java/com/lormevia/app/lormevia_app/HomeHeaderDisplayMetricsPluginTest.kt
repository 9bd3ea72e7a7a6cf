/*
 * Checks that getStableDevicePixelRatio on lormevia/home_header_display lowers the pixel ratio
 * when the short side is under 360 dp, so the layout sees at least 360 dp.
 */
package com.lormevia.app.lormevia_app

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeHeaderDisplayMetricsPluginTest {
    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    fun pixelRatioKeepsTheShortSideAtLeast360Dp() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(HomeHeaderDisplayMetricsPlugin())

        // A 320 px short side caps 160 dpi at round(320 × 160 / 360) = 142, a ratio of 142 / 160.
        assertEquals(
            142 / 160.0,
            engine.dartCall("lormevia/home_header_display", "getStableDevicePixelRatio").value,
        )
    }
}
