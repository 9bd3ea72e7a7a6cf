/*
 * Drives LifeCompanionBleController through the life_companion_ble method channel against a fake
 * robot built on Robolectric's Bluetooth shadows. setUp enables the adapter, attaches the fake to
 * the device at the test MAC, and registers a channel handler. That handler runs each blocking
 * controller call on a new thread and posts the reply to the main looper. call sends a method from
 * the Dart side and idles the main looper until that reply lands. The fake collects the
 * controller's writes into whole frames, then answers, drops the link or stays silent by command
 * byte, so each test scripts the robot before its call.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.util.UUID

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifeCompanionBleControllerTest {
    private val channel = "life_companion_ble"
    private val mac = "C0:11:22:33:44:55"
    private val context: Application = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(context)
    private val controller = LifeCompanionBleController(context)
    /**
     * JUnit builds a new instance per test, so the answers and drops one test sets never reach
     * another.
     */
    private val robot = FakeCompanion()

    /**
     * A minimal fake companion robot for these tests (the shared fake ring device is another
     * issue's): under Robolectric's Bluetooth shadows it offers the JL service (AE80 with write
     * AE81 and notify AE82), accepts the GATT connection, records what is written, and sends the
     * notification bytes a test gives it once a whole frame has been written. It computes nothing.
     */
    private class FakeCompanion {
        private val service = BluetoothGattService(uuid("AE80"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        private val write = BluetoothGattCharacteristic(
            uuid("AE81"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        private val notify = BluetoothGattCharacteristic(
            uuid("AE82"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
        )
        // Holds write chunks until they add up to one whole frame; it is reset after each frame so
        // the next command starts from empty.
        private val written = ByteArrayOutputStream()
        // Every complete frame in write order; tests assert the exact bytes written here.
        val frames = mutableListOf<ByteArray>()
        // One entry per GATT connection the controller opens, so its size shows reconnects and
        // separate sessions.
        val gatts = mutableListOf<BluetoothGatt>()
        /** Notifications sent after a frame with this command byte is written. */
        val answers = mutableMapOf<Int, List<ByteArray>>()
        /** Command bytes after whose frame the link drops once instead of answering. */
        val drops = mutableSetOf<Int>()

        init {
            // 0x2902 is the standard client characteristic configuration descriptor, the one a
            // client writes to turn on notifications for AE82.
            notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(write)
            service.addCharacteristic(notify)
        }

        // Runs on every GATT connection to this device, so a reconnect gets the same service
        // objects and a newly wrapped callback.
        fun attach(device: BluetoothDevice) = shadowOf(device).setGattConnectionInterceptor { gatt ->
            gatts += gatt
            val shadow = shadowOf(gatt)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(notify)
            // The controller's own callback is captured before it is replaced; the wrapper
            // forwards connection, discovery and descriptor events unchanged and adds behavior
            // only to writes.
            val app = shadow.gattCallback
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                    app.onConnectionStateChange(g, status, newState)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                    app.onDescriptorWrite(g, d, status)
                @Deprecated("platform callback")
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    @Suppress("DEPRECATION")
                    written.write(c.value)
                    // The write is acknowledged to the controller before any answer or drop is
                    // sent, so its write always finishes first.
                    app.onCharacteristicWrite(g, c, status)
                    val bytes = written.toByteArray()
                    // A frame is JL (2), length (2), then type and command (both counted in the
                    // length), content, two CRC bytes and 0xFF, so it is complete at length + 7
                    // bytes. The 33-byte pairing content gives a length of 35 and a 42-byte frame.
                    // The size >= 4 guard keeps both length bytes readable.
                    if (bytes.size >= 4 && bytes.size >= (((bytes[2].toInt() and 0xff) shl 8) + (bytes[3].toInt() and 0xff)) + 7) {
                        frames += bytes
                        written.reset()
                        // bytes[5] is the command byte; remove makes each listed drop happen once,
                        // so the resent frame gets the scripted answers.
                        if (drops.remove(bytes[5].toInt())) {
                            // Reports a disconnect to the controller as a link lost mid-exchange.
                            app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
                        } else answers[bytes[5].toInt()].orEmpty().forEach { app.onCharacteristicChanged(g, notify, it) }
                    }
                }
            })
            // Delivers the connected state to the wrapped callback installed above.
            shadow.notifyConnection(device.address)
        }

        companion object {
            /**
             * Expands a 16-bit short id onto the Bluetooth base UUID.
             */
            fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        }
    }

    @Before
    fun setUp() {
        // The permission GATT connections need on newer Android versions.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // Attached before any test connects, so every connection to mac reaches the fake; other
        // addresses have none.
        robot.attach(adapter.getRemoteDevice(mac))
        // Registered as MainActivity's companion BLE handler does: blocking calls on their own
        // thread, replies on the main thread.
        val main = Handler(Looper.getMainLooper())
        MethodChannel(engine.dartExecutor.binaryMessenger, channel).setMethodCallHandler { call, result ->
            val deviceId = call.argument<String>("deviceId").orEmpty()
            // Runs work on its own thread and posts either its value or the thrown error's message
            // to main, so result is always answered on the main looper. code names the method that
            // failed.
            fun background(code: String, work: () -> Any) = Thread {
                try {
                    val value = work()
                    main.post { result.success(value) }
                } catch (error: Throwable) {
                    main.post { result.error(code, error.message, null) }
                }
            }.start()
            when (call.method) {
                "connect" -> background("COMPANION_CONNECT_FAILED") { controller.connect(deviceId) }
                "disconnect" -> background("COMPANION_DISCONNECT_FAILED") { controller.disconnect(deviceId) }
                "getConnectionState" -> result.success(controller.getConnectionState(deviceId))
                "getWifiList" -> background("COMPANION_WIFI_LIST_FAILED") { controller.getWifiList(deviceId) }
                "pairWifi" -> background("COMPANION_PAIR_WIFI_FAILED") {
                    // A missing ssid or password argument becomes an empty string rather than
                    // null.
                    controller.pairWifi(deviceId, call.argument<String>("ssid").orEmpty(), call.argument<String>("password").orEmpty())
                }
                else -> result.notImplemented()
            }
        }
    }

    @After
    fun tearDown() {
        engine.destroy()
    }

    private fun call(method: String, args: Map<String, Any?>): DartReply {
        val reply = DartReply()
        // The reply is posted to main from a worker thread, so the main looper is idled until the
        // reply is done, for at most 20 seconds.
        engine.dartExecutor.dartMessenger.call(channel, method, args, reply)
        idleMainUntil(timeoutMs = 20_000L) { reply.done }
        return reply
    }

    /** A JL frame as the robot sends it: "JL", length, type, command, content, CRC bytes, 0xFF. */
    private fun robotFrame(command: Int, content: String): ByteArray {
        val body = content.toByteArray(Charsets.UTF_8)
        val length = body.size + 2
        return byteArrayOf('J'.code.toByte(), 'L'.code.toByte(), (length shr 8).toByte(), length.toByte(), 0x10, command.toByte()) +
            body + byteArrayOf(0, 0, 0xFF.toByte())
    }

    /**
     * CRC-16/XMODEM: starts at 0, shifts each byte in most significant bit first with polynomial
     * 0x1021, and keeps the result to 16 bits.
     */
    private fun crc16Xmodem(bytes: ByteArray): Int {
        var crc = 0
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xff) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xffff }
        }
        return crc
    }

    @Test
    fun pairWifiWritesTheFramedCredentialsAndReturnsTheRobotsAnswer() {
        val answer = robotFrame(0x01, """{"status":0,"deviceId":"robot-9","name":"Robo","mac":"C0:11"}""")
        // Noise before the header, a progress frame, then the answer split over two notifications.
        robot.answers[0x01] = listOf(
            byteArrayOf(0x00, 0x7F) + robotFrame(0x01, """{"status":1}""") + answer.copyOfRange(0, 9),
            answer.copyOfRange(9, answer.size),
        )
        // After the pairing frame the robot sends the scripted notifications. The controller must
        // skip the two leading bytes, pass over the status 1 frame, and join the answer's first 9
        // bytes with the rest.
        val reply = call("pairWifi", mapOf("deviceId" to mac, "ssid" to "Home", "password" to "secret12"))

        assertEquals(null, reply.errorCode)
        val paired = reply.value as Map<*, *>
        // The robot's deviceId reaches Dart as companionId.
        assertEquals(listOf("robot-9", "Robo", "C0:11"), listOf(paired["companionId"], paired["name"], paired["mac"]))
        val content = """{"ssid":"Home","pass":"secret12"}""".toByteArray(Charsets.UTF_8)
        // The CRC covers the length, type, command and content, not the JL header; here the length
        // bytes are 0 and 35.
        val sum = byteArrayOf(0, (content.size + 2).toByte(), 0x10, 0x01) + content
        val crc = crc16Xmodem(sum)
        // The whole pairing frame is written once, CRC high byte first, before the trailing 0xFF.
        assertArrayEquals(
            byteArrayOf('J'.code.toByte(), 'L'.code.toByte()) + sum + byteArrayOf((crc shr 8).toByte(), crc.toByte(), 0xFF.toByte()),
            robot.frames.single(),
        )
        // A one-shot session does not keep the link.
        assertTrue(shadowOf(robot.gatts.single()).isClosed)
    }

    @Test
    fun robotRefusingThePasswordReachesDartAsAPairingError() {
        robot.answers[0x01] = listOf(robotFrame(0x01, """{"status":4}"""))
        val reply = call("pairWifi", mapOf("deviceId" to mac, "ssid" to "Home", "password" to "wrongpass"))
        assertEquals("COMPANION_PAIR_WIFI_FAILED", reply.errorCode)
        // Dart sees the pairWifi handler's error code, with the controller's message for status 4
        // as the error message.
        assertEquals("WiFi 密码错误，请重新输入", reply.errorMessage)
    }

    @Test
    fun aLinkDroppedWhilePairingIsRetriedWithoutWaitingOutTheAnswerTimeout() {
        // The link drops once, right after the first pairing frame; the resent frame gets the
        // answer.
        robot.drops += 0x01
        robot.answers[0x01] = listOf(robotFrame(0x01, """{"status":0,"deviceId":"robot-9"}"""))
        val reply = call("pairWifi", mapOf("deviceId" to mac, "ssid" to "Home", "password" to "secret12"))
        assertEquals("robot-9", (reply.value as Map<*, *>)["companionId"])
        // Two GATT connections: the dropped one and the retry.
        assertEquals(2, robot.gatts.size)
    }

    @Test
    fun connectKeepsTheLinkWhileWifiListRunsItsOwnSessionUntilDisconnect() {
        // connect returns true and leaves its link open.
        assertEquals(true, call("connect", mapOf("deviceId" to mac)).value)
        assertEquals("connected", (call("getConnectionState", mapOf("deviceId" to mac)).value as Map<*, *>)["state"])
        // State is kept per device id; an address never connected reads disconnected.
        val other = call("getConnectionState", mapOf("deviceId" to "C0:00:00:00:00:01")).value as Map<*, *>
        assertEquals("disconnected", other["state"])

        // Three entries, one with a blank ssid and one with an rssi of 0.
        robot.answers[0x02] = listOf(robotFrame(0x02, """[{"ssid":"Home","rssi":-48},{"ssid":" "},{"ssid":"Lab","rssi":0}]"""))
        val list = call("getWifiList", mapOf("deviceId" to mac)).value
        // The blank-ssid entry is dropped and an rssi of 0 reaches Dart as null.
        assertEquals(listOf(mapOf("ssid" to "Home", "rssi" to -48), mapOf("ssid" to "Lab", "rssi" to null)), list)
        // The list opened a second connection and closed it, while the connect link stays open.
        assertEquals(listOf(false, true), robot.gatts.map { shadowOf(it).isClosed })

        assertEquals(true, call("disconnect", mapOf("deviceId" to mac)).value)
        // disconnect takes down the link that connect kept.
        assertEquals(false, shadowOf(robot.gatts.first()).isConnected)
        assertEquals("disconnected", (call("getConnectionState", mapOf("deviceId" to mac)).value as Map<*, *>)["state"])
    }

    @Test
    fun endpointsPreferTheJlCharacteristicsThenOneServiceThenAnyPair() {
        fun characteristic(short: String, properties: Int) =
            BluetoothGattCharacteristic(FakeCompanion.uuid(short), properties, 0)
        fun service(short: String, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(FakeCompanion.uuid(short), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { characteristics.forEach { addCharacteristic(it) } }
        // Write-without-response and indicate also count as writer and notifier, unlike the
        // properties the fake robot uses.
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        val notify = BluetoothGattCharacteristic.PROPERTY_INDICATE
        val jl = service("AE80", characteristic("AE81", write), characteristic("AE82", notify))
        // No JL pair: the first service holding both a writer and a notifier is used.
        val partJl = service("AE80", characteristic("AE81", write), characteristic("1234", notify))
        val plain = service("1800", characteristic("2A00", write), characteristic("2A01", notify))
        val writeOnly = service("1801", characteristic("2A02", write))
        val notifyOnly = service("1802", characteristic("2A03", notify))

        fun found(vararg services: BluetoothGattService) =
            controller.findEndpoints(services.toList())?.let { it.write.uuid to it.notify.uuid }
        // The full JL pair wins even when another complete service comes first.
        assertEquals(FakeCompanion.uuid("AE81") to FakeCompanion.uuid("AE82"), found(plain, jl))
        assertEquals(FakeCompanion.uuid("AE81") to FakeCompanion.uuid("1234"), found(partJl, plain))
        // writeOnly is skipped and plain is taken because it comes before partJl; a partial JL
        // service gets no priority over order.
        assertEquals(FakeCompanion.uuid("2A00") to FakeCompanion.uuid("2A01"), found(writeOnly, plain, partJl))
        // With no single service holding both, a writer and a notifier from different services are
        // paired.
        assertEquals(FakeCompanion.uuid("2A02") to FakeCompanion.uuid("2A03"), found(writeOnly, notifyOnly))
        // With no notifier anywhere the result is null.
        assertEquals(null, found(writeOnly))
    }
}
