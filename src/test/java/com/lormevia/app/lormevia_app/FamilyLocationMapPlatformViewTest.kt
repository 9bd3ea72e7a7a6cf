/*
 * Checks the family-location map platform view on a Robolectric engine. The factory is registered
 * under the view type, and view 7 is created with a latest point. The test then answers as Dart on
 * the per-view channel lormevia/family_location_map_7, recording each onAddress, and calls update
 * and convertCoordinate on that channel.
 */
package com.lormevia.app.lormevia_app

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FamilyLocationMapPlatformViewTest {
    @Test
    fun aViewIsCreatedAndAnUpdateReportsThatNoAddressWasFound() {
        val context = RuntimeEnvironment.getApplication()
        val engine = FlutterEngine(context)
        engine.platformViewsController.registry.registerViewFactory(
            "lormevia/family_location_map",
            FamilyLocationMapPlatformViewFactory(engine.dartExecutor.binaryMessenger),
        )
        val addresses = mutableListOf<Any?>()
        // The channel name ends in the view id 7 passed to createView, so this handler hears only
        // that view's calls.
        engine.dartExecutor.dartMessenger.setDartHandler { channel, call, _ ->
            if (channel == "lormevia/family_location_map_7" && call.method == "onAddress") addresses += call.arguments
        }
        val latest = mapOf("id" to "p1", "latitude" to 31.23, "longitude" to 121.47, "coordinateSystem" to "GCJ-02")
        val view = engine.platformViewsController.createView(
            context, "lormevia/family_location_map", 7, mapOf("latest" to latest),
        )
        assertNotNull(view?.view)
        idleMain()
        // The first render asks for no address.
        assertEquals(emptyList<Any?>(), addresses)

        // dartCall idles the main looper, so an onAddress posted while update runs is recorded
        // before the next assertion.
        val update = engine.dartCall("lormevia/family_location_map_7", "update", mapOf("latest" to latest))
        assertEquals(null, update.errorCode)
        assertEquals(listOf(mapOf("pointId" to "p1", "address" to "")), addresses)

        // A latitude of 91 lies outside the valid range of -90 to 90.
        val bad = engine.dartCall("lormevia/family_location_map_7", "convertCoordinate", mapOf("latitude" to 91.0, "longitude" to 0.0))
        assertEquals("invalid_coordinate", bad.errorCode)
        view!!.dispose()
    }
}
