/*
 * Tests HealthCompanionPlugin's association flow on lormevia/health_companion against the shadow
 * CompanionDeviceManager. Setup writes the preferences that a signed-in user u1 with an F01 ring
 * leaves behind. A test calls associate, fires the manager's association callback, and checks
 * status and presence observation. The presence service's onDeviceAppeared then starts a headless
 * engine on backgroundAutoSyncEntrypoint, which the test answers as Dart until that engine goes
 * away.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.MacAddress
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthCompanionPluginTest {
    /**
     * The ring's address in upper case; the preferences store it in lower case, and the plugin
     * observes this form.
     */
    private val mac = "AA:BB:CC:DD:EE:01"
    private lateinit var activity: Activity
    private lateinit var context: Context

    /** What the Dart side stores once the user has signed in, connected an F01 ring and allowed background sync. */
    @Before
    fun signedInWithASelectedRing() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context = activity.applicationContext
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        // Keys carry the flutter. prefix under which Flutter's shared_preferences plugin stores
        // them.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacy.consent.accepted.v1", true)
            .putBoolean("flutter.health.guard.session_active", true)
            .putBoolean("flutter.general.background_auto_sync", true)
            .putBoolean("flutter.general.background_auto_start_consent", true)
            .putString("flutter.lormevia_user_profile_json", """{"userId":"u1"}""")
            .putString("flutter.general.device.last_connected_json.user.u1", """{"id":"dev-1","vendor":"f01","bleMac":"aa:bb:cc:dd:ee:01"}""")
            .putString("flutter.general.device.active_vendor.user.u1", "f01")
            .commit()
        context.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE).edit().putString("active_vendor", "f01").commit()
    }

    @After
    fun tearDown() {
        // Destroying every engine keeps a worker from one test from being found by awaitEngine in
        // the next.
        FlutterEngine.engines().forEach { it.destroy() }
    }

    /** The user confirms the ring in the system dialog: association 5 for [mac]. */
    private fun confirmRingInSystemDialog(): AssociationInfo {
        val manager = shadowOf(context.getSystemService(CompanionDeviceManager::class.java))
        // Association id 5 for user 0 and this package, bound to the ring's address.
        val association = AssociationInfo.Builder(5, 0, context.packageName)
            .setDeviceMacAddress(MacAddress.fromString(mac))
            .build()
        manager.addAssociation(association)
        // Firing the callback the plugin handed to the manager is how the dialog's confirmation
        // reaches the plugin.
        manager.lastAssociationCallback.onAssociationCreated(association)
        return association
    }

    @Test
    fun theSelectedRingIsAssociatedObservedAndItsPresenceQueuesASync() {
        val engine = FlutterEngine(activity)
        engine.plugins.add(HealthCompanionPlugin())
        engine.plugins.attachToActivity(activity)
        assertEquals(mapOf("status" to "not_associated"), engine.dartCall("lormevia/health_companion", "status").value)

        // The device id differs in case from the stored dev-1, and the association still goes
        // ahead.
        val reply = engine.dartCall("lormevia/health_companion", "associate", mapOf("deviceId" to "DEV-1", "vendor" to "f01"))
        // The reply stays open until the association is created.
        assertFalse(reply.answered)
        val association = confirmRingInSystemDialog()
        assertEquals(mapOf("status" to "associated"), reply.value)
        // Presence is observed for the ring's address in upper-case colon form.
        assertEquals(mac, shadowOf(context.getSystemService(CompanionDeviceManager::class.java)).lastObservingDevicePresenceDeviceAddress)
        assertEquals(mapOf("status" to "associated"), engine.dartCall("lormevia/health_companion", "status").value)

        // The system reports the ring in range.
        Robolectric.buildService(HealthCompanionPresenceService::class.java).create().get().onDeviceAppeared(association)
        // awaitEngine idles the looper and polls up to 300 times, 10 ms apart, for the worker's
        // engine.
        val worker = awaitEngine("backgroundAutoSyncEntrypoint")
        assertEquals(
            "companion_presence",
            (worker.dartCall("lormevia/background_sync_worker", "configuration").value as Map<*, *>)["trigger"],
        )
        // After completion with ok, the worker's engine is expected to go away within the same
        // polling window.
        worker.dartCall("lormevia/background_sync_worker", "complete", mapOf("status" to "ok"))
        awaitEngineGone("backgroundAutoSyncEntrypoint")
    }

    @Test
    fun reassociatingTheSameRingUnderANewDeviceIdKeepsTheFreshAssociation() {
        // A binding stored for this ring's address under an earlier device id; its association is gone.
        context.getSharedPreferences("health_companion_v1", Context.MODE_PRIVATE).edit()
            .putString("binding", """{"owner":"u1","deviceId":"dev-0","vendor":"f01","mac":"$mac","associationId":4}""")
            .commit()
        val engine = FlutterEngine(activity)
        engine.plugins.add(HealthCompanionPlugin())
        engine.plugins.attachToActivity(activity)
        // Association 4, from the stored binding for this address under dev-0, was never added to
        // the manager.
        val reply = engine.dartCall("lormevia/health_companion", "associate", mapOf("deviceId" to "dev-1", "vendor" to "f01"))
        confirmRingInSystemDialog()
        assertEquals(mapOf("status" to "associated"), reply.value)
        // Only the fresh association 5 remains in the manager's list.
        assertEquals(listOf(5), context.getSystemService(CompanionDeviceManager::class.java)!!.myAssociations.map { it.id })
        // Status answers associated once the fresh association is kept.
        assertEquals(mapOf("status" to "associated"), engine.dartCall("lormevia/health_companion", "status").value)
    }
}
