/*
 * Drives the ring channel as Dart would, against the real service bound through Robolectric and a
 * fake ring on the Bluetooth shadows, with the SDK's licence requests redirected to a loopback
 * server through a system property. Each test calls startService to create the service, hand its
 * binder to bindService, register the bridge and collect events, then issues calls and waits for
 * replies or events with waitFor. The licence check gates scan, connect and find-ring; the tests
 * show what is refused while it is pending or failed, what answers anyway, how ring notifications
 * and a failed discovery are handled, and how night sleep data is grouped.
 */
package com.lormevia.app.lormevia_app.sr09

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lormevia.app.lormevia_app.LoopbackHttpServer
import com.lormevia.app.lormevia_app.NativeBleRuntime
import com.lormevia.app.lormevia_app.Sr09FlutterBridge
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The SR09 jobs through `sr09_ble` as MainActivity registers it, with a licence server on loopback that always refuses. */
@RunWith(RobolectricTestRunner::class)
class Sr09BleChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Any /developer request gets HTTP 403 with errcode 403, which reaches Dart as an sdk_auth
     * event with ok false and code 403.
     */
    private val licenceServer = LoopbackHttpServer().apply { answer("/developer", 403, """{"errcode":403}""") }
    /**
     * Copy-on-write because events may be added while the test thread iterates the list.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    private val engine = FlutterEngine(app)
    private val dart = engine.dartExecutor.dartMessenger

    @Before
    fun setUp() {
        // Points the SDK's licence requests at the loopback server.
        System.setProperty("keepfit.licenceServer", licenceServer.baseUrl)
        // Clears the cached controller by reflection, so each test gets one built against its own
        // engine and server.
        NativeBleRuntime::class.java.getDeclaredField("sr09Instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Turns the shadow adapter on for the scan and connect calls.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun tearDown() {
        // Ends the event stream startService opened on this engine.
        dart.cancel("sr09_ble_events", null)
        System.clearProperty("keepfit.licenceServer")
        licenceServer.close()
    }

    /** The keepfit service as the system would create it; a bind to it gets its binder. */
    private fun startService() {
        val service = Robolectric.buildService(Sr09VendorBleService::class.java).create().get()
        // Registered so a bindService to this component connects with this instance's binder.
        val binder = service.onBind(Intent(app, Sr09VendorBleService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Sr09VendorBleService::class.java), binder)
        // Sets up the method and event channels on this engine's messenger.
        Sr09FlutterBridge.register(app, engine.dartExecutor.binaryMessenger)
        dart.listen("sr09_ble_events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    /**
     * Every reply is kept, so single fails the test if the channel answers more than once.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val replies = mutableListOf<Any?>()
        dart.call("sr09_ble", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(errorCode) }
            override fun notImplemented() { replies.add("notImplemented") }
        })
        waitFor { replies.isNotEmpty() }
        return replies.single()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        // Stops at the deadline rather than throwing; the assertion after the loop then fails the
        // test.
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun ring(address: String) = FakeRingDevice(address).apply {
        // One GATT service offering the notify and write characteristics named in the SDK's
        // attribute table.
        services = listOf(
            FakeRingDevice.Service(
                UUID.fromString("000033f0-0000-1000-8000-00805f9b34fb"), listOf(
                    FakeRingDevice.Characteristic(
                        UUID.fromString(SampleGattAttributes.HJT_IBRACELETPLUS_RX), BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    ),
                    FakeRingDevice.Characteristic(
                        UUID.fromString(SampleGattAttributes.HJT_IBRACELETPLUS_TX), BluetoothGattCharacteristic.PROPERTY_WRITE
                    )
                )
            )
        )
    }

    @Test
    fun aScanAndAConnectReachTheLicenceGateAndReportItsRefusal() {
        startService()
        val ring = ring("C0:11:22:33:44:55")
        // The scan itself is accepted; the licence validation it sets off answers later as an
        // sdk_auth event.
        assertEquals(mapOf("ok" to true), call("scan", mapOf("timeoutMs" to 5_000)))
        waitFor { events.any { it["type"] == "sdk_auth" } }
        val auth = events.first { it["type"] == "sdk_auth" }
        assertEquals(false, auth["ok"])
        assertEquals(403, auth["code"])
        // Exactly one request reached the server, with validate_sdk in its body.
        assertTrue(licenceServer.requests.single().body.contains("validate_sdk"))

        // connect answers false once validation has been refused.
        assertEquals(false, call("connect", mapOf("id" to ring.address, "name" to "SR09")))
        shadowOf(Looper.getMainLooper()).idle()
        // The shut gate refuses the connect: the ring sees no GATT connection.
        assertNull(ring.gatt)
        val diagnostics = call("getDiagnosticsSnapshot") as Map<*, *>
        assertEquals(false, diagnostics["authorized"])
        assertEquals(false, diagnostics["connected"])
        // The refusal ends the attempt: the ring is not left connecting.
        val state = (call("listKnownDevices") as List<*>).map { it as Map<*, *> }.single { it["id"] == ring.address }
        assertEquals("disconnected", state["status"])
        assertEquals(false, state["busy"])
        // A scan and a find-ring the gate refuses answer so.
        assertEquals(false, (call("scan", mapOf("timeoutMs" to 5_000)) as Map<*, *>)["ok"])
        assertEquals(false, call("findRing"))
    }

    @Test
    fun theGateStaysShutWhileTheValidationIsUnansweredAndAfterItFails() {
        // A licence server that takes the request and never answers, then goes away.
        val silentServer = java.net.ServerSocket(0, 4, java.net.InetAddress.getLoopbackAddress())
        System.setProperty("keepfit.licenceServer", "http://127.0.0.1:${silentServer.localPort}")
        startService()
        val ring = ring("C0:11:22:33:44:88")
        call("scan", mapOf("timeoutMs" to 5_000))
        call("connect", mapOf("id" to ring.address, "name" to "SR09"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ring.gatt)
        // No sdk_auth yet: the gate is shut while validation is pending, not only after a refusal.
        assertTrue(events.none { it["type"] == "sdk_auth" })

        // Closing the socket makes the hanging request fail.
        silentServer.close()
        waitFor { events.any { it["type"] == "sdk_auth" } }
        val auth = events.first { it["type"] == "sdk_auth" }
        assertEquals(false, auth["ok"])
        // A request that ended without an HTTP answer is reported with code -1.
        assertEquals(-1, auth["code"])
        call("connect", mapOf("id" to ring.address, "name" to "SR09"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ring.gatt)
    }

    @Test
    fun theJobsThatDoNotPassTheGateAnswer() {
        // A ring remembered from an earlier session, as the controller persists it.
        app.getSharedPreferences("sr09_ble_state", Context.MODE_PRIVATE).edit()
            .putString("preferred_id", "C0:11:22:33:44:66").putString("preferred_name", "SR09").commit()
        // Nothing here passes through the gate, so these answer from saved state although the
        // licence is refused.
        startService()
        val diagnostics = call("getDiagnosticsSnapshot") as Map<*, *>
        assertEquals("sr09", diagnostics["vendor"])
        // The saved preferred ring becomes the current id without any scan or connect.
        assertEquals("C0:11:22:33:44:66", diagnostics["currentId"])
        val known = call("listKnownDevices") as List<*>
        assertEquals(listOf("C0:11:22:33:44:66"), known.map { (it as Map<*, *>)["id"] })
        val snapshot = call("getUiConnectionSnapshot") as Map<*, *>
        assertEquals("C0:11:22:33:44:66", snapshot["id"])
        assertEquals(false, snapshot["connected"])
    }

    @Test
    fun aStepFrameTheRingNotifiesFiresTheStepCallbackAndTheRefusedDeviceCheckClosesTheLink() {
        // No scan result is needed: the SDK connects to the saved address below.
        val ring = ring("C0:11:22:33:44:77")
        // The SDK reconnects to the address it saved last when it starts.
        app.getSharedPreferences("keepfit_sdk", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_ADDRESS", ring.address).commit()
        startService()
        call("scan", mapOf("timeoutMs" to 5_000))
        // Both the GATT connection and the validation answer must be in before the frame is sent.
        waitFor { ring.gatt != null && events.any { it["type"] == "sdk_auth" } }

        // cmd 03: time (4 bytes LE), steps 1234, calories 56, distance 789, sport time.
        ring.notify(
            byteArrayOf(0x03, 0, 0, 0, 0, 0xD2.toByte(), 0x04, 0, 0, 56, 0, 0, 0, 0x15, 0x03, 0, 0, 0, 0, 0),
            UUID.fromString(SampleGattAttributes.HJT_IBRACELETPLUS_RX)
        )
        waitFor { events.any { it["type"] == "steps_updated" } }
        val steps = events.first { it["type"] == "steps_updated" }
        assertEquals(1234, steps["steps"])
        assertEquals(56, steps["calories"])
        assertEquals(789, steps["distance"])

        // Half a second after discovery the service asks gear_auth about the ring; the refusal closes the link.
        val gatt = ring.gatt!!
        // 600 ms runs past the half-second delay after discovery, so the gear_auth request goes
        // out and its refusal comes back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        waitFor { shadowOf(gatt).isClosed }
        // The device check goes to /gearcenter, a path for which the loopback server was given no
        // prepared answer.
        assertTrue(licenceServer.requests.any { it.path == "/gearcenter" && it.body.contains("gear_auth") })
    }

    @Test
    fun aFailedServiceDiscoveryIsTriedAgain() {
        val ring = ring("C0:11:22:33:44:99")
        app.getSharedPreferences("keepfit_sdk", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_ADDRESS", ring.address).commit()
        startService()
        call("scan", mapOf("timeoutMs" to 5_000))
        waitFor { ring.gatt?.services?.isNotEmpty() == true }
        val gatt = ring.gatt!!
        // The ring's services are gone and the system reports the discovery as failed.
        gatt.services.forEach { shadowOf(gatt).removeDiscoverableService(it) }
        // Calls the GATT callback directly with a failure status, as the stack would after a
        // failed discovery.
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, 133)
        // The service asks the ring for its services again, and finds none.
        waitFor { gatt.services.isEmpty() }
    }

    @Test
    fun aNightFromEveningPastMidnightIsReportedAsOneNight() {
        startService()
        // The controller's private callback is read by reflection so the test can hand it data as
        // the SDK would.
        val callback = Sr09BleController::class.java.getDeclaredField("callback").apply { isAccessible = true }
            .get(NativeBleRuntime.sr09(app)) as IServiceCallback
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
        // One hour before local midnight and two hours after, so the two samples fall on different
        // calendar days.
        val evening = today.minusHours(1).toEpochSecond()
        val morning = today.plusHours(2).toEpochSecond()
        // Sleep history (type 2) with quality 50, as the SDK hands it over.
        callback.onGetDataByDay(2, evening, 50, 0)
        callback.onGetDataByDay(2, morning, 50, 0)
        val night = call("getLastNightSleep") as Map<*, *>
        // nightOf is the midnight between the samples in epoch seconds, and both samples become
        // segments of that one night, in order, as ISO instants.
        assertEquals(today.toEpochSecond(), night["nightOf"])
        assertEquals(
            listOf(evening, morning).map { Instant.ofEpochSecond(it).toString() },
            (night["segments"] as List<*>).map { (it as Map<*, *>)["startAt"] },
        )
    }

    @Test
    fun anUnbindAfterTheServiceProcessDiedReleasesTheBinding() {
        startService()
        // A second client bound directly, apart from the one the bridge uses.
        val client = Sr09SdkClient(app)
        var ready = false
        client.bind(object : Sr09ServiceCallbackAdapter() {}, { ready = true }, {})
        waitFor { ready }
        // onServiceDisconnected is what the system sends when the bound service's process dies.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(null)
        // unbind still releases the binding after the disconnect, leaving no connection
        // registered.
        client.unbind()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
