/*
 * Exercises SxrBleController directly against fake rings under Robolectric's Bluetooth shadows:
 * scan filtering, connect stages up to ready, automatic reconnects, the GATT 133 retry and
 * recovery scan, background policy, the resident notification, traces, a duplicate connect through
 * the Flutter channel and a handover to a second ring. Every event the controller emits is
 * collected in events, and states() reduces the connection events to "state/stage" strings that
 * the tests compare as sequences. The main looper is paused, so tests move time themselves with
 * idle, idleConnect and runOneTask, and sleep in real time only where work runs on another thread.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.provider.Settings
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The F01 connection stack against the fake ring under Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class SxrBleControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the event sink set in setUp; it is never cleared within a test, so assertions read
     * its last entries or filter it by type.
     */
    private val events = mutableListOf<Map<String, Any?>>()
    private val ringId = "72:6E:00:11:22:33"
    private lateinit var ring: FakeRingDevice
    private lateinit var controller: SxrBleController

    @Before
    fun setUp() {
        // The adapter is enabled and all scan, connect and location permissions are granted up
        // front, so no test fails on a missing permission before reaching the controller.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        ring = f01Ring(ringId)
        controller = SxrBleController(app)
        // Starts in the foreground; the background test switches this off itself to reach the
        // stricter rules.
        controller.setAppInForeground(true)
        controller.setEventSink { events.add(it) }
    }

    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** A direct connect's settle before its GATT opens, then the discovery delay once the link is up (F01ConnectionTimingPolicy). */
    private fun idleConnect() = idle(resolveGattConnectSettleMs(0, false) + F01ConnectionTimingPolicy.NORMAL_DISCOVERY_DELAY_MS)

    /** Runs the main looper until the connect's GATT opens after its settle, before the ring answers. */
    private fun openGatt() {
        idle()
        // After idle() has run what is due, this single task is the GATT open, which runOneTask
        // runs even though its time lies ahead.
        shadowOf(Looper.getMainLooper()).runOneTask()
    }

    /**
     * A connection event with state connected and stage ready becomes "connected/ready".
     */
    private fun states() = events.filter { it["type"] == "connection" }.map { "${it["state"]}/${it["stage"]}" }

    private fun fail133() {
        val gatt = ring.gatt!!
        // Calls the shadow's callback directly with status 133 and a disconnected state, as if the
        // link had dropped before the ring answered.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun connectReady() {
        assertTrue(controller.connectAsync(ringId, "F01", userInitiated = true))
        idleConnect()
        assertEquals("connected/ready", states().last())
    }

    @Test
    fun scanReportsAdvertisedRingsOnlyAndStopsAtItsTimeout() {
        ring.advertise("F01")
        // A named advert that is not the ring stays out of the results even though it lists the
        // DC00 service.
        FakeRingDevice("AA:BB:CC:DD:EE:01").advertise("Mi Band 7", serviceUuids = listOf(bleUuid("dc00")))
        // A nameless advert is a ring through the maker's company id.
        FakeRingDevice("10:20:30:40:50:60").advertise(null, manufacturerData = mapOf(0x726E to byteArrayOf(1, 2, 3, 4)))
        // ...or through the DC00 service, or through a 72 MAC prefix.
        FakeRingDevice("10:20:30:40:50:61").advertise(null, serviceUuids = listOf(bleUuid("dc00")))
        FakeRingDevice("72:01:02:03:04:05").advertise(null)
        // A nameless advert with no company id, service or 72 prefix is also left out.
        FakeRingDevice("10:20:30:40:50:62").advertise(null)

        val started = controller.scan(5_000L)

        assertTrue(started.ok)
        assertEquals(true, started["ok"])
        idle()
        // Maps each reported id to its matchReason; a duplicate id would keep only its last
        // reason.
        val found = events.filter { it["type"] == "scan_result" }.associate { it["id"] to it["matchReason"] }
        assertEquals(
            mapOf(
                ringId to "cached_name",
                "10:20:30:40:50:60" to "manufacturer_6e72",
                "10:20:30:40:50:61" to "service_dc00",
                "72:01:02:03:04:05" to "mac_72_fallback",
            ),
            found,
        )
        // Moving the clock to the 5 000 ms timeout ends the scan without any stop call.
        idle(5_000L)
        assertEquals("stopped", events.last { it["type"] == "scan_state" }["state"])
    }

    @Test
    fun connectSubscribesBothChannelsReachesReadyAndReadsTheBattery() {
        connectReady()

        assertEquals(listOf("connecting/connecting", "connecting/discovering", "connected/ready"), states())
        assertEquals(listOf("DC01", "DC02"), events.filter { it["type"] == "notify_subscribed" }.map { it["channel"] })
        // The first frame written after ready is the battery request, and its answer below sets
        // the percentage.
        assertEquals("DC00010506LT", String(ring.writes.first().bytes))
        // Every event id, not only the connection ones, carries the "f01-" prefix.
        assertTrue(events.all { it["eventId"].toString().startsWith("f01-") })

        ring.notify("DC0202050680LT".toByteArray(), bleUuid("dc02"))

        assertEquals(80, events.last { it["type"] == "battery_updated" }["batteryPercent"])
        val snapshot = controller.getUiConnectionSnapshot()
        assertEquals(true, snapshot["connected"])
        assertEquals(80, snapshot["batteryPercent"])
        // The connected ring is now the only entry among the known devices.
        assertEquals(ringId, controller.listKnownDevices().single()["id"])
    }

    @Test
    fun userDisconnectHoldsWhileALostLinkReconnects() {
        connectReady()
        ring.disconnect()
        idle()
        assertEquals("disconnected/disconnected", states().last())
        assertEquals("link_lost", events.last { it["type"] == "connection" }["reason"])
        // Within 5 s of looper time the lost link is back without any call from the test.
        idle(5_000L)
        assertEquals("connected/ready", states().last())

        controller.disconnect(ringId)
        // Even a full minute brings no reconnect after a user disconnect, and connectReady reads
        // false.
        idle(60_000L)
        assertEquals("disconnected/disconnected", states().last())
        assertEquals("user", events.last { it["type"] == "connection" }["reason"])
        assertFalse(controller.getNativeCapabilities()["connectReady"] as Boolean)
    }

    @Test
    fun gatt133RetriesOnceThenRecoversThroughAScan() {
        ring.advertise("F01")
        controller.connectAsync(ringId, "F01", userInitiated = true)
        openGatt()
        fail133()
        assertEquals("connecting/gatt_133_retry", states().last())
        // Only the retry runs: its link fails again before the ring answers.
        idle(1_199L)
        shadowOf(Looper.getMainLooper()).runOneTask()
        fail133()
        assertEquals("connecting/recovery_scanning", states().last())

        // The recovery scan starts on the sync scheduler's thread after its settle delay.
        Thread.sleep(600L)
        idle()
        // The recovered ring's connect waits out the scan's stop, then discovery.
        idleConnect()

        assertEquals("connected/ready", states().last())
    }

    @Test
    fun aLinkLostWhileDiscoveringIsTriedAgainInsteadOfFailing() {
        controller.connectAsync(ringId, "F01", userInitiated = true)
        idle(resolveGattConnectSettleMs(0, false))
        ring.disconnect()
        idle(resolveGattConnectSettleMs(1, false) + F01ConnectionTimingPolicy.NORMAL_DISCOVERY_DELAY_MS)

        // The drop during discovery shows as a gatt_retry stage and a second
        // connecting/discovering pass, not a failed state.
        assertEquals(
            listOf("connecting/connecting", "connecting/discovering", "connecting/gatt_retry", "connecting/connecting", "connecting/discovering", "connected/ready"),
            states(),
        )
    }

    @Test
    fun inTheBackgroundOnlyThePairedRingConnectsAndALostLinkReturnsOnlyUnderTheResidentPolicy() {
        connectReady()
        controller.setAppInForeground(false)
        // A ring that is neither paired nor chosen is refused without the user.
        assertFalse(controller.connectAsync("72:6E:99:99:99:99", "F01", userInitiated = false))

        ring.disconnect()
        // With the app in the background and no keep-alive setting, a minute passes with no
        // reconnect.
        idle(60_000L)
        assertEquals("disconnected/disconnected", states().last())

        // The keep_alive flag is written where Flutter's shared preferences keep their values, so
        // the guardian reads it as the resident policy turned on.
        app.getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("flutter.general.keep_alive", true).commit()
        controller.startDeviceGuardian()
        idleConnect()
        assertEquals("connected/ready", states().last())
        ring.disconnect()
        idle(5_000L)
        // Under the guardian a lost link is back within 5 s.
        assertEquals("connected/ready", states().last())
        // Stops the guardian so its work does not continue past this test.
        controller.stopDeviceGuardian()
    }

    @Test
    fun residentNotificationShowsTheRingsStateAndBattery() {
        // Resident mode is switched on and the service started before connecting, so notification
        // 2101 exists to be updated.
        SampleBleService.setResidentEnabled(app, true)
        Robolectric.buildService(SampleBleService::class.java).create().startCommand(0, 1)
        connectReady()
        ring.notify("DC0202050680LT".toByteArray(), bleUuid("dc02"))

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(2101)
        val text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.contains(NativeAppLocalization.text(app, "status.connected")) && text.contains("80%"))

        controller.disconnect(ringId)
        idle()
        val after = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(2101)
        // The last known battery stays; the state reads as waiting.
        val afterText = after.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Both texts are compared through NativeAppLocalization, so the assertions hold in any
        // locale the test runs in.
        assertTrue(afterText, afterText.contains(NativeAppLocalization.text(app, "status.waiting")) && afterText.contains("80%"))
    }

    @Test
    fun tracesCollectAndClearAndSettingsShortcutsOpenTheirScreens() {
        connectReady()
        controller.appendFlutterError("render overflow")
        assertTrue(controller.getUnifiedDiagnosticTrace(4_000).any { it.contains("flutter_error render overflow") })
        assertTrue(controller.getConnectionTrace(500).any { it.contains("state_connected") })
        // The raw frame written at connect appears in the native trace as a "tx" line.
        assertTrue(controller.getYcNativeTrace(200).any { it.endsWith("tx DC00010506LT") })
        assertTrue(controller.clearNativeTrace())
        // Clearing removes the Flutter error appended above.
        assertTrue(controller.getNativeTrace(200).none { it.contains("flutter_error") })

        assertTrue(controller.copyTextToSystemClipboard("diagnostic text"))
        assertEquals("diagnostic text", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(controller.openBluetoothSettings())
        // Each shortcut returns true and starts an activity that Robolectric records, read here in
        // order.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(controller.openAppNotificationSettings())
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    private fun fail133TwiceAndScan() {
        // The ring is not advertising in this test, so the recovery scan has nothing to find.
        controller.connectAsync(ringId, "F01", userInitiated = true)
        openGatt()
        fail133()
        idle(1_199L)
        shadowOf(Looper.getMainLooper()).runOneTask()
        fail133()
        Thread.sleep(600L)
        idle()
        // The recovery scan finds nothing before its 10 s timeout.
        idle(10_000L)
    }

    @Test
    fun gatt133RecoveryThatFindsNoRingFailsOrHandsABondedRingToBondRepair() {
        // The second run below starts on the same controller after the first has failed.
        fail133TwiceAndScan()
        assertEquals("failed/recovery_not_found", states().last())

        // With the ring bonded, the same failed recovery hands the ring to bond repair instead of
        // failing.
        shadowOf(ring.device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
        fail133TwiceAndScan()
        assertEquals("connecting/bond_repair_pending", states().last())
    }

    @Test
    fun aConnectDuringThe133RetryWaitLeavesTheRetryADuplicateTheGateRefuses() {
        // This test goes through the app's runtime and its "sxr_ble" channel instead of the test's
        // own controller.
        freshSxrRuntime()
        val activity = consentedMainActivity()
        val engine = activity.get().flutterEngine!!
        // The connect runs on the controller's own thread; the main looper goes one task at a time until the GATT
        // opens, so the ring has not answered yet.
        fun connectFromDart(): BluetoothGatt? {
            val before = ring.gatt
            engine.dartExecutor.dartMessenger.call("sxr_ble", "connect", mapOf("id" to ringId, "name" to "F01"), DartReply())
            val looper = shadowOf(Looper.getMainLooper())
            // Once the connect has begun, the next task is its GATT's open after the settle.
            while (ring.gatt === before) {
                // Before the connect starts on its thread, connectingId is null and the looper has
                // nothing to run, so the test waits 10 ms in real time; otherwise it runs one
                // main-looper task.
                if (looper.isIdle && NativeBleRuntime.sxr(app).connectingId == null) Thread.sleep(10L) else looper.runOneTask()
            }
            return ring.gatt
        }
        connectFromDart()
        // The first link fails with 133, so its direct retry is due 1 200 ms later.
        fail133()
        // While the direct retry waits, the user connects again: that link opens at once.
        val userGatt = connectFromDart()
        // Reaching the retry's due time lets it fire while the user's link is open, and the gate
        // refuses it.
        idle(1_200L)

        val trace = engine.sxrCall("getConnectionTrace", mapOf("limit" to 500)) as List<*>
        assertTrue(trace.joinToString("\n"), trace.any { it.toString().contains("connect_rejected reason=duplicate_gatt_attempt") })
        // The user's link stays the ring's current GATT, so the refused retry opened nothing new.
        assertTrue(userGatt === ring.gatt)
        assertEquals(true, (engine.sxrCall("getNativeCapabilities") as Map<*, *>)["connectReady"])
        // The activity is torn down here because this class has no @After to do it.
        activity.pause().stop().destroy()
    }

    @Test
    fun backgroundSyncWaitsForTheRingAndASecondRingTakesOverByHandover() {
        connectReady()
        // A non-user disconnect that resets the connection state leaves nothing connected before
        // the sync.
        controller.disconnect(ringId, resetConnectionState = true, userInitiated = false)
        idle()
        controller.setAppInForeground(false)

        var result: Map<String, Any?>? = null
        // The call blocks until connected or 5 000 ms, so it runs on a worker thread while this
        // thread keeps the main looper moving.
        val worker = Thread { result = controller.ensureBackgroundSyncConnection("auto_sync", 5_000L) }
        worker.start()
        while (worker.isAlive) {
            // Both the looper clock and real time advance 10 ms per step, serving the worker's
            // posted tasks and its wait.
            idle(10L)
            Thread.sleep(10L)
        }
        assertEquals(true, result!!["connected"])
        assertEquals(true, result!!["startedConnection"])

        val secondId = "72:6E:00:44:55:66"
        // The second fake ring gets the first one's services, so discovery finds the same
        // channels.
        FakeRingDevice(secondId).services = ring.services
        controller.connectAsync(secondId, "F01", userInitiated = true)
        // Only the discovery delay is needed here, since the handover stage comes without the
        // direct connect's settle.
        idle(F01ConnectionTimingPolicy.NORMAL_DISCOVERY_DELAY_MS)
        assertEquals(listOf("connecting/handover", "connecting/discovering", "connected/ready"), states().takeLast(3))
        // The link now belongs to the second ring.
        assertEquals(secondId, controller.getNativeCapabilities()["connectedMac"])
    }
}
