/*
 * Drives the SY02 ring jobs end to end through the rw_ble method channel and its two event
 * channels, wired to an RwBleController as MainActivity wires them. The fake ring sits under the
 * vendor SDK's GATT layer: each command written to its write characteristic is answered on its
 * notify characteristic with a canned frame from replies, or an empty frame with the same key and
 * operation, unless the pair is listed in unanswered. Tests connect through connectRing, which
 * scans, advertises the record, connects and waits for the first sync to end. They then call
 * methods and read the events and uiStatus lists the Dart-side sinks fill. pump and await advance
 * the main looper in 20 ms steps and also sleep briefly in real time, so work on other threads can
 * land.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import com.example.blesdk.DHBleSdk
import com.sun.net.httpserver.HttpServer
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SY02 jobs through rw_ble, registered as MainActivity registers it, against the fake ring
 * behind the vendor SDK's GATT layer.
 */
@RunWith(RobolectricTestRunner::class)
class RwBleChannelTest {

    private val service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val notifyChar = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val writeChar = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val otaChar = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb")
    private val mac = "C0:11:22:33:44:55"
    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * The event sinks append to this list while await reads it between pumps, so a copy-on-write
     * list keeps a read from clashing with an append.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    private val uiStatus = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * Keyed by (key, operation) of a command; the value is the whole frame the fake ring sends
     * back for it.
     */
    private val replies = mutableMapOf<Pair<Int, Int>, ByteArray>()
    /** Commands the ring leaves unanswered. */
    private val unanswered = mutableSetOf<Pair<Int, Int>>()
    private lateinit var ring: FakeRingDevice
    private lateinit var engine: FlutterEngine

    /** A ring frame: AB, flag, length, CRC (unchecked), key, operation, data. */
    private fun frame(key: Int, op: Int, data: ByteArray = ByteArray(0)): ByteArray {
        // Worked example: frame(0x234, 0x10) gives AB 11 00 03 00 00 02 34 10. The length is 3,
        // counting the key, the operation and no data. Data therefore starts at byte 9, which is
        // why the tests use drop(9) and bytes[9].
        val keyFrame = byteArrayOf((key shr 8).toByte(), key.toByte(), op.toByte()) + data
        return byteArrayOf(0xAB.toByte(), 0x11, (keyFrame.size shr 8).toByte(), keyFrame.size.toByte(), 0, 0) + keyFrame
    }

    /**
     * Reads the key from bytes 6 and 7 and the operation from byte 8, the same offsets frame
     * writes them to. The same offsets are applied to the app's own writes.
     */
    private fun keyOf(bytes: ByteArray) = ((bytes[6].toInt() and 0xff) shl 8) or (bytes[7].toInt() and 0xff)
    private fun opOf(bytes: ByteArray) = bytes[8].toInt() and 0xff

    private fun pump() {
        // Twenty milliseconds of looper time plus five of real time per step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }

    private fun await(what: String, condition: () -> Boolean) {
        // At most 1500 steps, which is 30 s of looper time and at least 7.5 s of real time, before
        // the test fails with the last five events.
        repeat(1500) {
            if (condition()) return
            pump()
        }
        fail("timed out waiting for $what; last events: ${events.takeLast(5)}")
    }

    /**
     * Returns the earliest matching event, so the first scan result or connection is found even
     * after later events arrive.
     */
    private fun event(type: String, match: (Map<*, *>) -> Boolean = { true }) = events.firstOrNull { it["type"] == type && match(it) }

    /**
     * rw_ble and its two event channels, registered the way MainActivity registers them. Until
     * NativeBleRuntime builds, the controller NativeBleRuntime.rw(context) would build stands in for
     * it, and each stream hands its sink straight to the controller, as NativeBleRuntime does for
     * a single listener.
     */
    private fun registerAsMainActivity(): FlutterEngine {
        val engine = FlutterEngine(app)
        val messenger = engine.dartExecutor.binaryMessenger
        val controller = RwBleController(app.applicationContext)
        val rwBleChannel = MethodChannel(messenger, "rw_ble")
        val rwBleEventChannel = EventChannel(messenger, "rw_ble_events")
        val rwBleUiStatusChannel = EventChannel(messenger, "rw_ble_ui_status")
        rwBleEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // On cancel the controller's sink is cleared. A later listen then installs the new
            // sink, which the late-listener test at 828 relies on.
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) = controller.setEventSink { sink.success(it) }
            override fun onCancel(arguments: Any?) = controller.setEventSink(null)
        })
        rwBleUiStatusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) = controller.setUiStatusSink { sink.success(it) }
            override fun onCancel(arguments: Any?) = controller.setUiStatusSink(null)
        })
        rwBleChannel.setMethodCallHandler { call, result ->
            controller.handleMethodCall(call, result)
        }
        // Listening from the Dart side calls onListen above, which hands the test's collecting
        // sinks to the controller.
        val dart = engine.dartExecutor.dartMessenger
        dart.listen("rw_ble_events", null, sink { events.add(it) })
        dart.listen("rw_ble_ui_status", null, sink { uiStatus.add(it) })
        return engine
    }

    private fun sink(add: (Map<*, *>) -> Unit) = object : EventChannel.EventSink {
        // Every event is cast to a Map, so an event of any other type would throw here.
        override fun success(event: Any?) = add(event as Map<*, *>)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        override fun endOfStream() = Unit
    }

    /** Calls [method] on rw_ble from the Dart side and waits for the reply. */
    private fun call(method: String, args: Any? = null): Reply {
        val reply = Reply()
        engine.dartExecutor.dartMessenger.call("rw_ble", method, args, reply)
        await("the reply to $method") { reply.answered }
        return reply
    }

    private fun startRing() {
        // Scan, connect and fine-location permissions are granted, and the adapter is switched on
        // before the ring exists.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        ring = FakeRingDevice(mac)
        // Two services: one with separate notify and write characteristics for commands, and one
        // with a single characteristic that is both written and notified, used by the firmware
        // update.
        ring.services = listOf(
            FakeRingDevice.Service(
                service,
                listOf(
                    FakeRingDevice.Characteristic(notifyChar, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    FakeRingDevice.Characteristic(writeChar, BluetoothGattCharacteristic.PROPERTY_WRITE),
                ),
            ),
            FakeRingDevice.Service(
                UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb"),
                listOf(FakeRingDevice.Characteristic(otaChar, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)),
            ),
        )
        // function list V2: health master flag (83), steps (84; the steps read ends a sync) and heart rate (85)
        replies[0x263 to 0x10] = frame(0x263, 0x10, ByteArray(92).also { for (flag in 83..85) it[flag - 3] = 1 })
        // battery 80 %, not charging; firmware 1.2.7
        replies[0x203 to 0x10] = frame(0x203, 0x10, byteArrayOf(80, 0x0F, 0xA0.toByte(), 0))
        // The bytes 1, 2, 7 come back as "1.2.7" at 738.
        replies[0x204 to 0x10] = frame(0x204, 0x10, byteArrayOf(1, 2, 7))
        // every other command is acknowledged with an empty frame of its key and operation
        ring.onWrite = { w ->
            if (w.characteristic == writeChar && (keyOf(w.bytes) to opOf(w.bytes)) !in unanswered) {
                ring.notify(replies[keyOf(w.bytes) to opOf(w.bytes)] ?: frame(keyOf(w.bytes), opOf(w.bytes)), notifyChar)
            }
        }
        // The engine is registered after the ring and its replies are in place.
        engine = registerAsMainActivity()
    }

    /**
     * The ring's scan record: its name, then manufacturer data with the SDK's header D6 06 02 00,
     * chip platform 2 (PXI), protocol 1, customer 0, the MAC, a 0 and "CD" with the device id.
     */
    private fun record(): ByteArray {
        // Each hex pair of the MAC becomes one byte, for example "C0" becomes 0xC0, in written
        // order.
        val macBytes = mac.split(':').map { it.toInt(16).toByte() }.toByteArray()
        // The length bytes add up: 5 is the type byte plus the four letters of "SY02". 25 is the
        // 0xFF type byte plus the 7 header bytes, 6 MAC bytes, the 0 and the 10 ASCII bytes.
        return byteArrayOf(2, 1, 6, 5, 9) + "SY02".toByteArray() + byteArrayOf(25, -1, -42, 6, 2, 0, 2, 1, 0) + macBytes +
            byteArrayOf(0) + "CD12345678".toByteArray()
    }

    private fun advertise() = ring.advertise("SY02", record())

    /** Scan, then connect until the ring's protocol answers and the first sync has ended. */
    private fun connectRing() {
        startRing()
        // The ring only advertises once the system scan has been reported as started.
        call("scan", mapOf("timeoutMs" to 8_000))
        await("the system scan") { events.any { it["message"] == "rw_system_scan_started" } }
        advertise()
        await("a scan result") { event("scan_result") != null }
        call("connect", mapOf("id" to mac, "name" to "SY02", "addressHint" to mac, "userInitiated" to true, "bleMac" to mac))
        await("the connection") { event("connection") { it["state"] == "connected" } != null }
        // Tests that assert right after connecting rely on the first sync having ended, so no sync
        // command is still in flight.
        await("the first sync's end") { event("history_sync_done") != null }
    }

    @After
    fun dropRing() {
        // runCatching because a test may end without a connection or after one has already
        // dropped; the pump lets the disconnect's posted work run.
        runCatching { DHBleSdk.disconnect() }
        pump()
    }

    @Test
    fun scanFindsTheRingAndConnectWaitsForItsProtocol() {
        connectRing()

        val result = event("scan_result")!!
        // The device id is the advert's "CD12345678" without the CD.
        assertEquals("12345678", result["bleDeviceId"])
        // the ready gate opened on the function menu the ring answered
        assertEquals(true, event("device_capabilities")!!["hr"])
        assertTrue(uiStatus.any { it["connected"] == true && it["id"] == mac })
        // Exactly one known device is listed, and it is connected.
        assertEquals(true, (call("listKnownDevices").value as List<*>).map { (it as Map<*, *>)["connected"] }.single())
    }

    @Test
    fun aSyncedHeartRateReachesTheControllerAndItsSeries() {
        val tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
        // The start of the current minute, minus one hour, in epoch seconds.
        val at = System.currentTimeMillis() / 1000L / 60L * 60L - 3600L
        // Worked example: in a UTC zone, at = 1_700_000_000 gives 1_700_000_000 - 946_684_800 =
        // 753_315_200. That value is then written big-endian in four bytes.
        val deviceTime = at - 946_684_800L + tzOffset
        val t = byteArrayOf((deviceTime shr 24).toByte(), (deviceTime shr 16).toByte(), (deviceTime shr 8).toByte(), deviceTime.toByte())
        replies[0x503 to 0x10] = frame(0x503, 0x10, t + byteArrayOf(72, 0))
        connectRing()

        // the sync wrapper handed the records on to the controller's own handler
        val series = call("getHeartRateSeries", mapOf("hoursBack" to 24)).value as List<*>
        // The record comes back with ts equal to at, so the controller converts the ring's time
        // back to epoch seconds.
        assertEquals(listOf(at to 72), series.map { (it as Map<*, *>)["ts"] to it["bpm"] })
    }

    @Test
    fun batteryFirmwareAndFindRingAskTheRing() {
        connectRing()

        val battery = call("getBattery").value as Map<*, *>
        // Either key is accepted for the battery level.
        assertEquals(80, battery["battery"] ?: battery["batteryPercent"])
        val firmware = call("getFirmwareVersion").value as Map<*, *>
        assertEquals("1.2.7", firmware["firmwareVersion"])
        assertEquals(true, call("findRing").value)
        assertEquals(0x234, keyOf(ring.writes.last().bytes))
    }

    @Test
    fun unbindEndsOnTheRingsAcknowledgement() {
        connectRing()
        // The unbind command is acknowledged with an empty frame.
        replies[0x301 to 0x30] = frame(0x301, 0x30)

        val outcome = call("unbindDevice").value as Map<*, *>

        assertEquals(true, outcome["success"])
        // the raw notification reached the maintenance run before the SDK parsed it
        assertEquals("transport_ack", outcome["message"])
        assertTrue(ring.writes.any { keyOf(it.bytes) == 0x301 && opOf(it.bytes) == 0x30 })
        // After the unbind, no known device is left.
        assertEquals(emptyList<Any>(), call("listKnownDevices").value)
    }

    /** Seconds since 2000 in local time, as the ring counts. */
    private fun deviceTime(epochSec: Long): ByteArray {
        val t = epochSec - 946_684_800L + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
        return byteArrayOf((t shr 24).toByte(), (t shr 16).toByte(), (t shr 8).toByte(), t.toByte())
    }

    @Test
    fun realtimeHeartRateStreamsTheRingsSamples() {
        connectRing()

        assertEquals(true, call("startRealtimeHeartRate").value)
        // heart rate is started with key 3 on the health control command
        val control = ring.writes.last { keyOf(it.bytes) == 0x609 }.bytes
        // The bytes after the 9-byte header: 1 starts the measurement, and 0 stops it at 777.
        assertEquals(listOf<Byte>(3, 5, 1), control.drop(9))
        // A sample stamped with the current time, carrying 75 bpm, sent unprompted on the notify
        // characteristic.
        ring.notify(frame(0x224, 0x10, deviceTime(System.currentTimeMillis() / 1000L) + byteArrayOf(75, 0)), notifyChar)
        await("a realtime heart rate") { event("heart_rate") { it["realtime"] == true } != null }

        assertEquals(75, event("heart_rate")!!["bpm"])
        assertEquals(listOf("heart_rate"), call("getActiveRealtimeMeasurements").value)
        assertEquals(true, call("stopRealtimeHeartRate").value)
        assertEquals(listOf<Byte>(3, 5, 0), ring.writes.last { keyOf(it.bytes) == 0x609 }.bytes.drop(9))
    }

    @Test
    fun factoryResetEndsOnTheRingsAcknowledgement() {
        connectRing()

        val outcome = call("restoreFactorySettings").value as Map<*, *>

        assertEquals(true, outcome["success"])
        // the shut-down command with type 2 (restore factory settings)
        assertEquals(2.toByte(), ring.writes.last { keyOf(it.bytes) == 0x222 }.bytes[9])
    }

    @Test
    fun disconnectHoldsTheRingOffAndClearingForgetsIt() {
        connectRing()

        assertEquals(true, call("disconnect", mapOf("id" to mac)).value)
        await("the disconnection") { event("connection") { it["state"] == "disconnected" } != null }
        // The SDK itself reports the link as down, not only the controller's event.
        assertTrue(!DHBleSdk.isBleConnected())
        // A plain disconnect stores a manual hold, so the ring is not reconnected on its own.
        assertEquals(true, app.getSharedPreferences("rw_ble_state", 0).getBoolean("manual_disconnect_hold", false))

        assertEquals(true, call("clearAllPersistedBleState").value)
        assertEquals(emptyList<Any>(), call("listKnownDevices").value)
    }

    @Test
    fun foregroundResumeChecksTheLink() {
        connectRing()

        val check = call("handleForegroundResume", mapOf("reason" to "test")).value as Map<*, *>

        // the link answered the probe, so nothing is rebuilt
        assertEquals("ready", check["action"])
        assertEquals(true, check["probeOk"])
    }

    @Test
    fun muslimSwitchesGoToTheRing() {
        connectRing()

        assertEquals(true, call("setMuslimCountSwitch", mapOf("enabled" to true)).value)
        assertEquals(true, call("setMuslimTimeDisplayMode", mapOf("mode" to 1)).value)
        // Only the last write is checked, and it uses key 0x27f.
        assertEquals(listOf(0x27f), ring.writes.takeLast(1).map { keyOf(it.bytes) })
    }

    @Test
    fun aLateListenerGetsTheConnectionReplayedAndDiagnosticsTellTheState() {
        connectRing()
        val late = CopyOnWriteArrayList<Map<*, *>>()
        // The Dart side cancels and listens again, which installs a fresh sink that has seen none
        // of the earlier events.
        engine.dartExecutor.dartMessenger.cancel("rw_ble_events", null)
        engine.dartExecutor.dartMessenger.listen("rw_ble_events", null, sink { late.add(it) })
        await("the replay") { late.any { it["type"] == "connection" } }

        assertEquals("connected", late.last { it["type"] == "connection" }["state"])
        val diagnostics = call("getDiagnosticsSnapshot").value as Map<*, *>
        assertEquals(mac, diagnostics["currentDeviceId"])
        assertEquals(true, diagnostics["connectReady"])
        // the tail of the SDK's own log files, written while the ring connected
        assertTrue((diagnostics["vendorSdkDeviceLog"] as List<*>).isNotEmpty())
    }

    @Test
    fun theGuardianBringsADroppedRingBack() {
        connectRing()
        // Dart's record of the last connected ring
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.general.device.last_connected_json", "{\"vendor\":\"rw\",\"id\":\"$mac\",\"addressHint\":\"$mac\",\"name\":\"SY02\"}")
            .commit()
        // Auto reconnect is enabled without a hold. disconnectForSwitching is used instead of
        // disconnect, which would store the hold seen at 798.
        assertEquals(true, call("setAutoReconnectPolicy", mapOf("enabled" to true, "manualDisconnectHold" to false)).value)
        assertEquals(true, call("disconnectForSwitching", mapOf("id" to mac)).value)
        await("the disconnection") { event("connection") { it["state"] == "disconnected" } != null }
        // the scan page's scan is over
        assertEquals(true, call("stopScan").value)
        // Counts taken before the guardian starts, so only scans and connections that come after
        // it are considered.
        val scansBefore = events.count { it["message"] == "rw_system_scan_started" }
        val dropped = events.size

        assertEquals(true, call("startDeviceGuardian").value)
        // the ring is in range again, and advertises to a scan the restore may start
        var advertised = false
        // The ring advertises once, as soon as a scan newer than the baseline starts. Only a
        // connection event after the drop ends the wait.
        await("the ring back") {
            if (!advertised && events.count { it["message"] == "rw_system_scan_started" } > scansBefore) {
                advertise()
                advertised = true
            }
            events.drop(dropped).any { it["type"] == "connection" && it["state"] == "connected" }
        }
        assertTrue(events.any { it["message"] == "rw_native_restore_start" && it["reason"] == "life_companion_guardian" })
    }

    @Test
    fun autoDetectReadsAndWritesTheRingsIntervals() {
        connectRing()
        // heart-rate monitor: on, all day, every 30 minutes
        replies[0x216 to 0x10] = frame(0x216, 0x10, byteArrayOf(1, 0, 0, 23, 59, 30))

        val snapshot = call("getAutoDetectSnapshot").value as Map<*, *>
        assertEquals(mapOf("enabled" to true, "minutes" to 30), (snapshot["metrics"] as Map<*, *>)["heart_rate"])

        assertEquals(true, call("setMetricIntervalMinutes", mapOf("metricType" to "heart_rate", "minutes" to 60, "enabled" to true)).value)
        // on, all day, every 60 minutes
        assertEquals(listOf<Byte>(1, 0, 0, 23, 59, 60), ring.writes.last { keyOf(it.bytes) == 0x216 }.bytes.drop(9))
    }

    @Test
    fun aFirmwareUpdateDownloadsTheImageWithDartsTokenAndTransfersItToTheRing() {
        connectRing()
        // Forty bytes, 0 to 39: exactly two 20-byte frames.
        val image = ByteArray(40) { it.toByte() }
        // the ring's running checksum after each 20-byte frame (190, then 780); after those a wrong one
        val checksums = ArrayDeque(listOf(byteArrayOf(23, -66, 0), byteArrayOf(23, 12, 3)))
        // The earlier handler is kept and called first, so commands to the ring are still answered
        // during the update.
        val command = ring.onWrite!!
        ring.onWrite = { w ->
            command(w)
            val b = w.bytes
            val answer = when {
                w.characteristic != otaChar -> null
                b.size == 20 -> checksums.removeFirstOrNull() ?: byteArrayOf(23, 0, 0)
                // the OTA parameters: objects up to 4096 bytes, 20-byte frames, a checksum after each frame
                b[0] == 0x27.toByte() -> byteArrayOf(0x0E, 0, 0x27, 0, 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 20, 0, 1, 0)
                // Writes starting with 37 or 24 are answered with that single byte echoed.
                b[0] == 37.toByte() || b[0] == 24.toByte() -> byteArrayOf(b[0])
                else -> null
            }
            answer?.let { ring.notify(it, otaChar) }
        }
        var authorization: String? = null
        // Port 0 lets the system pick a free port on the loopback address; the URL below reads it
        // from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ring.bin") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val args = mapOf("url" to "http://127.0.0.1:${server.address.port}/ring.bin", "version" to "1.3.0", "accessToken" to "t0k")
            val outcome = call("startFirmwareUpdate", args).value as Map<*, *>

            assertEquals("Bearer t0k", authorization)
            assertEquals(true, outcome["success"])
            // init, object create, the image in two acknowledged frames, finish, reset
            val ota = ring.writes.filter { it.characteristic == otaChar }.map { it.bytes }
            // Only writes to the update characteristic are counted, in the order they were
            // written.
            assertEquals(listOf(7, 9, 20, 20, 7, 2), ota.map { it.size })
            assertArrayEquals(image, ota[2] + ota[3])
            val states = events.filter { it["type"] == "firmware_update" }.map { it["state"] }
            // distinct keeps the first appearance of each state, so repeated progress events do
            // not change the expected order.
            assertEquals(listOf("downloading", "transferring", "completed"), states.distinct())

            // a ring whose checksum disagrees fails the update
            assertEquals(false, (call("startFirmwareUpdate", args).value as Map<*, *>)["success"])
            assertEquals("failed", (call("getFirmwareUpdateState").value as Map<*, *>)["state"])
        } finally {
            // The server is stopped even when an assertion fails, so the port is not left bound.
            server.stop(0)
        }
    }

    @Test
    fun theFirstConnectAfterStartReachesTheRingWithoutAScan() {
        startRing()
        // the app has just started: the SDK's GATT layer holds no context yet
        Class.forName("com.example.blesdk.internal.obfuscated.RingBleConnection").getDeclaredField("context")
            .apply { isAccessible = true }.set(null, null)
        // Dart reconnects the ring it remembers, with the advert it was found by
        val rawDataFlag = record().joinToString("") { "%02X".format(it) }
        call("connect", mapOf("id" to mac, "name" to "SY02", "addressHint" to mac, "bleMac" to mac, "bleDeviceId" to "12345678", "rawDataFlag" to rawDataFlag))
        await("the connection") { event("connection") { it["state"] == "connected" } != null }

        // distinct collapses repeats, so the connection goes straight from connecting to
        // connected.
        assertEquals(listOf("connecting", "connected"), events.filter { it["type"] == "connection" }.map { it["state"] }.distinct())
    }

    @Test
    fun theResidentNotificationShowsWhatDartRefreshes() {
        connectRing()
        SampleBleService.setResidentEnabled(app, true)
        // The service is built from the intent the app actually started, taken from the shadow's
        // queue of started services.
        val resident = Robolectric.buildService(SampleBleService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        assertEquals(true, call("refreshResidentNotificationFromFlutter", mapOf("id" to mac, "name" to "My ring", "batteryPercent" to 64)).value)

        val manager = app.getSystemService(NotificationManager::class.java)
        // The most recently posted notification is taken as the resident one.
        val shown = shadowOf(manager).allNotifications.last().extras
        // the name Dart gave heads the resident status line
        assertEquals("My ring", shown.getString(Notification.EXTRA_TITLE))
        // Destroying the service ends its lifecycle before the next test.
        resident.destroy()
    }

    @Test
    fun aSyncTheRingStopsAnsweringTimesOut() {
        // the ring never answers the heart-rate read
        unanswered += 0x503 to 0x10
        connectRing()

        // each attempt ran out on the executor's check; between them the link was rebuilt
        val attempts = events.filter { it["message"] == "rw_sync_all_start" }.map { it["attempt"] }
        // Exactly three sync attempts, numbered 1 to 3.
        assertEquals(listOf(1, 2, 3), attempts)
        assertEquals(2, events.count { it["type"] == "connection" && it["stage"] == "protocol_ready" })
        // Only one terminal failure is reported, with the reason sync_terminal_timeout.
        assertEquals("sync_terminal_timeout", events.single { it["message"] == "rw_sync_failed_done" }["reason"])
    }

    @Test
    fun aRealtimeHeartRateWithoutSamplesTimesOut() {
        connectRing()
        assertEquals(true, call("startRealtimeHeartRate").value)

        // Forty-six seconds of looper time with no sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        await("the timeout") { event("measurement_state") { it["state"] == "timeout" } != null }

        assertEquals(emptyList<String>(), call("getActiveRealtimeMeasurements").value)
        // When it times out, the measurement is stopped with the same stop command that
        // stopRealtimeHeartRate sends.
        assertEquals(listOf<Byte>(3, 5, 0), ring.writes.last { keyOf(it.bytes) == 0x609 }.bytes.drop(9))
    }
}
