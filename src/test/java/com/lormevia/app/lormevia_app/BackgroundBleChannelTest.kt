/*
 * Each test starts a fresh SXR runtime with Bluetooth on and scan and connect granted. It stores
 * the fake ring's address as "f01_paired_id" in the "lormevia_ble" preferences, attaches
 * BackgroundBleChannel to a headless FlutterEngine, and listens on "sxr_ble_events" (as
 * subscription "s1") and "ble_ui_status". Calls go through sxrCall, which runs the main looper
 * until Dart's reply arrives. The sinks fill the events and statuses lists, and the tests read the
 * newest matching entry. One test covers the background connect and release cycle; the other
 * covers when reminder notifications are posted.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The headless engines' "sxr_ble" router, registered as the workers do, against the fake ring. */
@RunWith(RobolectricTestRunner::class)
class BackgroundBleChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:CC"
    /**
     * Filled only by the events sink; tests read it with last {}, which throws if no entry matches
     * yet.
     */
    private val events = mutableListOf<Map<*, *>>()
    private val statuses = mutableListOf<Map<*, *>>()
    private lateinit var engine: FlutterEngine
    private lateinit var ring: FakeRingDevice

    @Before
    fun setUp() {
        // Clears the process-wide runtime, so a controller or connection left by an earlier test
        // can't answer here.
        freshSxrRuntime()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ring = f01Ring(ringId)
        // commit writes synchronously, so the paired id is in place before the channel is attached
        // and called.
        app.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE).edit().putString("f01_paired_id", ringId).commit()
        engine = FlutterEngine(app)
        BackgroundBleChannel(app, NativeBleRuntime.sxr(app)).attach(engine)
        val dart = engine.dartExecutor.dartMessenger
        // The "s1" subscription id is the one the first test expects to find active.
        dart.listen("sxr_ble_events", mapOf("subscriptionId" to "s1"), sink { events.add(it) })
        dart.listen("ble_ui_status", null, sink { statuses.add(it) })
    }

    /**
     * Only success events reach the list, each cast to a Map; a non-map event would throw. Errors
     * and end-of-stream are dropped.
     */
    private fun sink(into: (Map<*, *>) -> Unit) = object : EventChannel.EventSink {
        override fun success(event: Any?) = into(event as Map<*, *>)
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
        override fun endOfStream() = Unit
    }

    /** Calls a method from the Dart side and runs the main looper until it answers. */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = engine.sxrCall(method, args)

    @Test
    fun backgroundSyncConnectsThePairedRingAndReleasesOnlyItsOwnConnection() {
        assertEquals(true, call("isHealthEventSubscriptionActive", mapOf("subscriptionId" to "s1")))

        // The call waits up to 5000 ms for the ring. Its reply also carries a "reason" key, which
        // the next check filters out.
        val connected = call("ensureBackgroundSyncConnection", mapOf("reason" to "auto_sync", "waitTimeoutMs" to 5_000)) as Map<*, *>

        // startedConnection true means the reply reports that this call opened the link itself.
        assertEquals(mapOf("connected" to true, "startedConnection" to true, "id" to ringId), connected.filterKeys { it != "reason" })
        assertEquals("connected", events.last { it["type"] == "connection" }["state"])
        assertEquals(true, statuses.last()["connected"])
        assertEquals(ringId, (call("getNativeCapabilities") as Map<*, *>)["connectedMac"])

        assertEquals(true, call("disconnectBackgroundSync"))
        // The release ends asynchronously. The loop idles the main looper every 10 ms, for up to 5
        // s, until the newest connection event reads "disconnected".
        val deadline = System.currentTimeMillis() + 5_000L
        while (events.last { it["type"] == "connection" }["state"] != "disconnected" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10L)
        }
        assertEquals("background_release", events.last { it["type"] == "connection" }["reason"])
        // Nothing left to release: a second release asks nothing of the controller.
        assertEquals(true, call("disconnectBackgroundSync"))
        // After the release the router still answers ordinary calls, here with a summary map.
        assertTrue(call("getTodaySummary") is Map<*, *>)
    }

    @Test
    fun healthRemindersPostWithPermissionAndCriticalOnesStaySilentInActivitySleepOnlyMode() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!

        // A title of only a space is refused with false, even with the permission granted.
        assertEquals(false, call("postHealthReminderNotification", mapOf("id" to 7, "title" to " ", "content" to "x")))
        assertEquals(true, call("postHealthReminderNotification", mapOf("id" to 7, "title" to "Drink", "content" to "Water")))
        // The posted reminder is looked up at notification id 2001, not at the call's id 7.
        assertEquals("Drink", shadowOf(manager).getNotification(2001).extras.getString(Notification.EXTRA_TITLE))

        // The "flutter." prefix is how Flutter's shared_preferences plugin stores the Dart key, so
        // the native side reads the Dart flag.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.account.activity_sleep_only", true).commit()
        // With the flag on, a critical reminder and a family critical alert both answer false.
        assertEquals(false, call("postHealthReminderNotification", mapOf("id" to 8, "title" to "HR", "content" to "High", "critical" to true)))
        assertEquals(false, call("postFamilyCriticalAlertNotification", mapOf("id" to 9, "title" to "Fall", "content" to "Mother")))
        // A non-critical reminder is still posted in this mode.
        assertEquals(true, call("postHealthReminderNotification", mapOf("id" to 8, "title" to "Walk", "content" to "Stand up")))
    }
}
