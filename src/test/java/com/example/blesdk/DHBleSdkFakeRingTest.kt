/*
 * Robolectric tests of DHBleSdk against FakeRingDevice, a scripted GATT peripheral. ring() builds
 * the device and answers each write on the write characteristic with the frame stored in replies
 * under that write's key and operation. Each test seeds replies, connects through connect(), and
 * drives the SDK. It then checks both the callbacks fired and the exact bytes written, in order.
 * Covered are the connect handshake and its failures, heart-rate and HRV history reads (HRV
 * through the seltavik_ble channel), call reminders, and PXI and Telink firmware transfer chosen
 * by chipPlatform.
 */
package com.example.blesdk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import com.example.blesdk.bean.function.CallRemindBean
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.BreatheSyncBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.SleepSyncBean
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingBleError
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.status.FindDeviceControlCallback
import com.lormevia.app.lormevia_app.Reply
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/** Connect, one history sync and one device command through the SDK against the fake ring. */
@RunWith(RobolectricTestRunner::class)
class DHBleSdkFakeRingTest {

    /**
     * Command service, notify and write characteristics. The OTA characteristic below goes into a
     * separate service only when a test asks for one.
     */
    private val service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val notifyChar = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val writeChar = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val otaChar = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb")

    /** A ring frame: AB, flag, length, CRC (unchecked by the SDK), key, operation, data. */
    private fun frame(key: Int, op: Int, data: ByteArray = ByteArray(0), flag: Int = 0x11): ByteArray {
        // The key frame is key (big-endian), op, then data. The header is AB, flag, a big-endian
        // length of the key frame (3 with no data) and two zero CRC bytes, so the key sits at
        // offset 6.
        val keyFrame = byteArrayOf((key shr 8).toByte(), key.toByte(), op.toByte()) + data
        return byteArrayOf(0xAB.toByte(), flag.toByte(), (keyFrame.size shr 8).toByte(), keyFrame.size.toByte(), 0, 0) +
            keyFrame
    }

    /**
     * Reads the big-endian key at offsets 6–7, masking each byte to 0–255.
     */
    private fun keyOf(bytes: ByteArray) = ((bytes[6].toInt() and 0xff) shl 8) or (bytes[7].toInt() and 0xff)
    /**
     * The operation byte follows the key at offset 8.
     */
    private fun opOf(bytes: ByteArray) = bytes[8].toInt() and 0xff
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * Connect callbacks in order; pxiOta also appends progress lines here.
     */
    private val events = mutableListOf<String>()
    private var supportMenu: SupportMenuBean? = null
    /**
     * One answer frame per (key, op). A write with no entry gets no answer.
     */
    private val replies = mutableMapOf<Pair<Int, Int>, ByteArray>()

    /** A ring offering the command service (and an OTA service), answering from [replies]. */
    private fun ring(address: String, otaService: UUID? = null): FakeRingDevice {
        // Permissions and an enabled adapter let the SDK begin connecting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val ring = FakeRingDevice(address)
        ring.services = listOfNotNull(
            FakeRingDevice.Service(
                service, listOf(
                    FakeRingDevice.Characteristic(notifyChar, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    FakeRingDevice.Characteristic(writeChar, BluetoothGattCharacteristic.PROPERTY_WRITE)
                )
            ),
            otaService?.let {
                FakeRingDevice.Service(
                    it, listOf(
                        FakeRingDevice.Characteristic(
                            otaChar, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        )
                    )
                )
            }
        )
        // The first three connect writes are acknowledged with empty frames echoing their key and
        // op. Each test adds its own function-list reply.
        replies[0x302 to 0x20] = frame(0x302, 0x20)
        replies[0x202 to 0x00] = frame(0x202, 0x00)
        replies[0x201 to 0x00] = frame(0x201, 0x00)
        // Only command-characteristic writes are answered, on the notify characteristic. OTA
        // writes are left to pxiOta's wrapper.
        ring.onWrite = { w ->
            if (w.characteristic == writeChar) replies[keyOf(w.bytes) to opOf(w.bytes)]?.let { ring.notify(it, notifyChar) }
        }
        return ring
    }

    /** function list V2 with the health master flag (83), the given flags and password auth (44) */
    private fun menu(passwordAuth: Boolean, vararg flags: Int) =
        frame(0x263, 0x10, ByteArray(92).also { m ->
            m[83 - 3] = 1
            // The function-list data is 92 flag bytes, with flag n at data index n - 3, so flag 85
            // sets m[82].
            flags.forEach { m[it - 3] = 1 }
            if (passwordAuth) m[44 - 3] = 1
        })

    @After
    fun dropLink() {
        // The SDK is reached statically, so the link is dropped after each test to keep it out of
        // the next.
        DHBleSdk.disconnect()
        idle()
    }

    /**
     * Registers the connect callback, connects, and idles so the whole init exchange with the fake
     * ring runs before returning.
     */
    private fun connect(address: String, chipPlatform: Int = -1) {
        DHBleSdk.initSDK(app)
        DHBleSdk.setConnectBleCallback(object : RingConnectBleCallback {
            override fun onRingConnecting(device: BleDevice?) { events.add("connecting") }
            override fun onRingConnected(device: BleDevice?) { events.add("connected") }
            override fun onRingConnectFailed(device: BleDevice?, reason: RingBleError) { events.add("failed $reason") }
            // Fires only after the function list is accepted; aRejectedPasswordEndsTheConnection
            // expects it never to fire.
            override fun onRingDidFunctionMenu(device: BleDevice?, supportMenuBean: SupportMenuBean) {
                supportMenu = supportMenuBean
            }
        })
        DHBleSdk.connectDeviceWithModel(BleDevice().apply { bleMac = address; this.chipPlatform = chipPlatform })
        idle()
    }

    @Test
    fun connectSyncsHeartRateAndFindsTheRing() {
        val ring = ring("C0:11:22:33:44:55")
        // Zone offset in seconds at this instant.
        val tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
        val when72 = 1_772_352_000L
        // The ring's time is the wall-clock seconds rebased by this constant and shifted by the
        // zone offset. The SDK must undo both, which the timeMills check below confirms.
        val deviceTime = when72 - 946_684_800L + tzOffset
        // Packed into four big-endian bytes.
        val t = byteArrayOf((deviceTime shr 24).toByte(), (deviceTime shr 16).toByte(), (deviceTime shr 8).toByte(), deviceTime.toByte())
        // two records; a zero reading is dropped
        val record = t + byteArrayOf(72, 0) + t + byteArrayOf(0, 0)
        // Flag 85 is set, and the test then expects isHr.
        replies[0x263 to 0x10] = menu(false, 85)
        // Op 0x10 returns the two six-byte records, 0x11 returns an empty frame and 0x30
        // acknowledges.
        replies[0x503 to 0x10] = frame(0x503, 0x10, record)
        replies[0x503 to 0x11] = frame(0x503, 0x11)
        replies[0x503 to 0x30] = frame(0x503, 0x30)
        // Acknowledges the find-device command sent near the end.
        replies[0x234 to 0x00] = frame(0x234, 0x00)
        connect("C0:11:22:33:44:55")

        assertEquals(listOf("connecting", "connected"), events)
        assertTrue(DHBleSdk.isBleConnected())
        assertTrue(supportMenu!!.isHr)
        // the init batch: session, time zone, time, function list; no password read without auth
        assertEquals(listOf(0x302, 0x202, 0x201, 0x263), ring.writes.map { keyOf(it.bytes) })
        assertTrue(ring.writes.all { it.characteristic == writeChar })
        val now = Calendar.getInstance()
        // The third write sets the time. 15 bytes is the 9-byte header plus 6 data bytes, and the
        // first three data bytes are year minus 2000, month 1–12 and day.
        val time = ring.writes[2].bytes
        assertEquals(15, time.size)
        assertArrayEquals(
            byteArrayOf((now[Calendar.YEAR] - 2000).toByte(), (now[Calendar.MONTH] + 1).toByte(), now[Calendar.DAY_OF_MONTH].toByte()),
            time.copyOfRange(9, 12)
        )

        var heartRates: List<HeartRateSyncBean>? = null
        // Only onSyncHr keeps its argument; the other overrides exist because the interface
        // requires them.
        DHBleSdk.syncHealthDataByType(1, object : HealthDataSyncCallback {
            override fun onSyncProgress(status: Int) {}
            override fun onSyncError(status: Int) {}
            override fun onSyncFinish() {}
            override fun onSyncTemp(list: MutableList<BodyTempSyncBean>?) {}
            override fun onSyncBp(list: MutableList<BloodPressSyncBean>?) {}
            override fun onSyncHr(list: MutableList<HeartRateSyncBean>?) { heartRates = list }
            override fun onSyncBloodSugar(list: MutableList<BloodSugarSyncBean>?) {}
            override fun onSyncPressure(list: MutableList<PressureSyncBean>?) {}
            override fun onSyncBo(list: MutableList<BloodOxySyncBean>?) {}
            override fun onSyncBreath(list: MutableList<BreatheSyncBean>?) {}
            override fun onSyncStep(list: MutableList<StepSyncBean>?) {}
            override fun onSyncSleep(list: MutableList<SleepSyncBean>?) {}
            override fun onSyncHrv(list: MutableList<HrvSyncBean>?) {}
            override fun onSyncMuslimCount(list: MutableList<MuslimCountSyncBean>?) {}
        })
        idle()

        // read, next packet, then delete once the ring sends a short frame
        assertEquals(listOf(0x10, 0x11, 0x30), ring.writes.drop(4).map { opOf(it.bytes) })
        // One sync bean holds the records, and only the reading of 72 survives.
        val items = heartRates!!.single().items
        assertEquals(1, items.size)
        assertEquals(72, items[0].hr)
        // Equal to when72, so the device-time shift is fully undone.
        assertEquals(when72, items[0].timeMills)

        val results = mutableListOf<String>()
        // Registers the callback that the find-device control below reports to.
        DHBleSdk.subscribeData(object : FindDeviceControlCallback {
            override fun onResult(result: Int?) { results.add("result $result") }
            override fun onSuccess() { results.add("success") }
            override fun onFail(errorType: Int) { results.add("fail $errorType") }
        })
        DHBleSdk.controlFindDeviceJL()
        idle()

        // The command went out under key 0x234, and the ring's empty reply produced a single
        // success.
        assertEquals(0x234, keyOf(ring.writes.last().bytes))
        assertEquals(listOf("success"), results)

        DHBleSdk.disconnect()
        idle()
        // A manual disconnect is still reported through onRingConnectFailed, as MANUAL_DISCONNECT.
        assertEquals("failed MANUAL_DISCONNECT", events.last())
        assertTrue(!DHBleSdk.isBleConnected())
    }

    @Test
    fun aCallFromALongContactNameKeepsTheNameInItsSlotAndTheNumberInTheContentSlot() {
        val ring = ring("C0:11:22:33:44:5C")
        replies[0x263 to 0x10] = menu(false)
        // Acknowledges the call-reminder key.
        replies[0x40a to 0x00] = frame(0x40a, 0x00)
        connect("C0:11:22:33:44:5C")
        // Fifteen CJK characters, 45 bytes in UTF-8, longer than the 32-byte slot.
        val name = "上海市第一人民医院急诊科值班室"
        DHBleSdk.controlCallRemindJL(CallRemindBean().apply { phoneName = name; phoneNum = "13800138000" })
        idle()

        // after the 9-byte frame header: type and time (7), then 32-byte package, title and content slots
        val sent = ring.writes.last { keyOf(it.bytes) == 0x40a }.bytes
        // The title slot runs from frame byte 48 to 79 and holds the name's first 32 bytes.
        assertArrayEquals(name.toByteArray().copyOf(32), sent.copyOfRange(9 + 39, 9 + 71))
        // The content slot runs from 80 to 111 and holds the 11-byte number followed by 21 zero
        // bytes.
        assertArrayEquals("13800138000".toByteArray().copyOf(32), sent.copyOfRange(9 + 71, 9 + 103))
    }

    @Test
    fun anHrvHistoryReadOnSeltavikBleAnswersWithTheRingsSamples() {
        ring("C0:11:22:33:44:5A")
        val at = 1_772_352_000L
        // Same rebasing as in the heart-rate test, so both samples should come back with time at.
        val t = at - 946_684_800L + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
        val time = byteArrayOf((t shr 24).toByte(), (t shr 16).toByte(), (t shr 8).toByte(), t.toByte())
        replies[0x263 to 0x10] = menu(false, 90)
        // two samples, an empty packet, then the delete is acknowledged
        replies[0x50a to 0x10] = frame(0x50a, 0x10, time + byteArrayOf(42, 0) + time + byteArrayOf(55, 0))
        replies[0x50a to 0x11] = frame(0x50a, 0x11)
        replies[0x50a to 0x30] = frame(0x50a, 0x30)
        connect("C0:11:22:33:44:5A")
        // A separate engine with the generated plugins, so the seltavik_ble handler answers and
        // reads over the link connected above.
        val engine = FlutterEngine(app)
        GeneratedPluginRegistrant.registerWith(engine)

        val reply = Reply()
        engine.dartExecutor.dartMessenger.call("seltavik_ble", "readHrvHistory", mapOf("measurementSessionId" to "s1", "deviceId" to "D1"), reply)
        // One idle runs the whole read, from request to the acknowledged delete.
        idle()

        val samples = reply.value as List<*>
        // Each sample map carries dataValue and time, and time equals at for both.
        assertEquals(listOf(42 to at, 55 to at), samples.map { (it as Map<*, *>)["dataValue"] to it["time"] })
    }

    @Test
    fun aRejectedPasswordEndsTheConnection() {
        ring("C0:11:22:33:44:56")
        // Password auth is flagged, so a password exchange under key 0x304 follows the function
        // list, and this reply's data byte 1 ends it.
        replies[0x263 to 0x10] = menu(true, 85)
        replies[0x304 to 0x10] = frame(0x304, 0x10, byteArrayOf(1))
        connect("C0:11:22:33:44:56")

        // "connected" comes first because the link is up before auth fails.
        assertEquals(listOf("connecting", "connected", "failed PASSWORD_AUTH_FAILED"), events)
        assertNull(supportMenu)
        assertTrue(!DHBleSdk.isBleConnected())
    }

    /**
     * Sends [image] by PXI OTA to a ring that answers the init with [parameters], each object create and the finish,
     * and each data frame with what [onFrame] gives. Returns the outcome and every write on the OTA characteristic.
     */
    private fun pxiOta(address: String, image: ByteArray, parameters: ByteArray, onFrame: (ByteArray) -> ByteArray?): Pair<List<String>, List<ByteArray>> {
        // Adds the OTA service, holding one write-and-notify characteristic.
        val ring = ring(address, UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb"))
        replies[0x263 to 0x10] = menu(false)
        val ota = mutableListOf<ByteArray>()
        // Wrapping the original handler keeps command writes answered while OTA writes are
        // recorded.
        val command = ring.onWrite!!
        ring.onWrite = { w ->
            command(w)
            if (w.characteristic == otaChar) {
                ota.add(w.bytes)
                val reply = when {
                    // The 0x27 init write is answered with the test's parameter frame.
                    w.bytes[0] == 0x27.toByte() -> parameters
                    // A 9-byte write starting 37 creates an object, and a 7-byte write starting 24
                    // finishes. Both are acknowledged by echoing their first byte.
                    w.bytes[0] == 37.toByte() && w.bytes.size == 9 -> byteArrayOf(37)
                    w.bytes[0] == 24.toByte() && w.bytes.size == 7 -> byteArrayOf(24)
                    else -> onFrame(w.bytes)
                }
                // A null from onFrame means the ring stays silent for that write.
                reply?.let { ring.notify(it, otaChar) }
            }
        }
        // chipPlatform 2 selects the PXI transfer in these tests.
        connect(address, chipPlatform = 2)
        val file = java.io.File(app.filesDir, "ring.bin").apply { writeBytes(image) }

        val outcome = mutableListOf<String>()
        DHBleSdk.ringOtaWithFileData(file.path, object : com.example.blesdk.callback.OnFileTransferCallback {
            override fun onFinish() { outcome.add("finish") }
            // Progress goes into events, so outcome holds only "finish" or "fail".
            override fun onProgress(value: Float) { events.add("progress $value") }
            override fun onFail(errorType: Int) { outcome.add("fail $errorType") }
        })
        // One idle runs the whole exchange, since every reply is sent from inside the write
        // handler.
        idle()
        return outcome to ota
    }

    @Test
    fun pxiFirmwareGoesOutInObjectsOfFramesAndFinishes() {
        val image = ByteArray(40) { (100 + it).toByte() }
        // The unsigned byte sum kept to 16 bits: 100 through 139 sum to 4780.
        val sum = image.sumOf { it.toInt() and 0xff } and 0xffff
        var dataFrames = 0
        // parameters: max object 4096, mtu 20, 10 frames before a CRC report
        val parameters = byteArrayOf(0x0E, 0, 0x27, 0, 0, 0, 0, 0, 0, 0, 0x10, 0, 0, 20, 0, 10, 0)
        val (outcome, ota) = pxiOta("C0:11:22:33:44:57", image, parameters) {
            // The CRC report, with the sum low byte first, answers only the second data frame.
            if (++dataFrames == 2) byteArrayOf(23, sum.toByte(), (sum shr 8).toByte()) else null
        }

        assertEquals(listOf("finish"), outcome)
        // The last progress is 1.0 once all 40 bytes are out.
        assertEquals("progress 1.0", events.last())
        // init (length, checksum), object create, two 20-byte frames, finish, reset
        assertArrayEquals(byteArrayOf(0x27, 40, 0, 0, 0, sum.toByte(), (sum shr 8).toByte()), ota[0])
        // 40 bytes at 20 per frame make exactly two data frames, all inside one object.
        assertEquals(listOf(7, 9, 20, 20, 7, 2), ota.map { it.size })
        // The second data frame carries bytes 20 through 39.
        assertArrayEquals(image.copyOfRange(20, 40), ota[3])
    }

    @Test
    fun aPxiFileEndingJustPastAnObjectBoundaryPutsItsLastBytesInANewObject() {
        var sent = 0
        var sum = 0
        // parameters: max object 32, mtu 20, 10 frames before a CRC report
        val parameters = byteArrayOf(0x0E, 0, 0x27, 0, 0, 0, 0, 0, 0, 32, 0, 0, 0, 20, 0, 10, 0)
        // The data bytes run from 50 to 84. A write whose first byte is below 50, such as init
        // (0x27), create (37) or finish (24), is treated as a command and gets no reply here.
        val (outcome, ota) = pxiOta("C0:11:22:33:44:5B", ByteArray(35) { (50 + it).toByte() }, parameters) { b ->
            if (b[0] < 50.toByte()) null else {
                sent += b.size
                sum += b.sumOf { it.toInt() and 0xff }
                // a CRC report when the first object is full and when the whole file is out
                if (sent == 32 || sent >= 35) byteArrayOf(23, sum.toByte(), (sum shr 8).toByte()) else null
            }
        }

        // Counts per created object must be 32 then 3: the file runs 3 bytes past the 32-byte
        // object limit, so those bytes go out after a second create.
        assertEquals(listOf("finish"), outcome)
        // bytes written into each created object
        assertEquals(listOf(32, 3), ota.fold(mutableListOf<Int>()) { per, w ->
            if (w[0] == 37.toByte() && w.size == 9) per.add(0) else if (w[0] >= 50.toByte()) per[per.size - 1] += w.size
            // A create write opens a new count, and each data write adds its size to the newest
            // count.
            per
        })
    }

    @Test
    fun telinkFirmwareGoesOutInIndexedPacketsThenTheEndCommand() {
        val ring = ring("C0:11:22:33:44:58", UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb"))
        replies[0x263 to 0x10] = menu(false)
        // chipPlatform 3 selects the Telink transfer.
        connect("C0:11:22:33:44:58", chipPlatform = 3)
        val file = java.io.File(app.filesDir, "ring.bin").apply { writeBytes(ByteArray(20) { it.toByte() }) }

        val outcome = mutableListOf<String>()
        DHBleSdk.ringOtaWithFileData(file.path, object : com.example.blesdk.callback.OnFileTransferCallback {
            override fun onFinish() { outcome.add("finish") }
            override fun onProgress(value: Float) { outcome.add("progress $value") }
            override fun onFail(errorType: Int) { outcome.add("fail $errorType") }
        })
        idle()

        // One progress step per data packet: two packets, so 0.5 then 1.0.
        assertEquals(listOf("progress 0.5", "progress 1.0", "finish"), outcome)
        val ota = ring.writes.filter { it.characteristic == otaChar }.map { it.bytes }
        // Three 20-byte writes: two data packets and the end command.
        assertEquals(listOf(20, 20, 20), ota.map { it.size })
        // packet 1 holds the last 4 bytes padded with FF; the end command names the last index
        assertArrayEquals(byteArrayOf(1, 0, 16, 17, 18, 19, -1), ota[1].copyOfRange(0, 7))
        // After the first two bytes, the last index 1 appears as 01 00 followed by its 16-bit
        // complement FE FF.
        assertArrayEquals(byteArrayOf(2, -1, 1, 0, -2, -1), ota[2].copyOfRange(0, 6))
    }

    @Test
    fun connectFailuresAreNamed() {
        val ring = ring("C0:11:22:33:44:59")
        // Only the write characteristic is offered, so the first connect fails for the missing
        // notify characteristic.
        ring.services = listOf(
            FakeRingDevice.Service(service, listOf(FakeRingDevice.Characteristic(writeChar, BluetoothGattCharacteristic.PROPERTY_WRITE)))
        )
        connect("C0:11:22:33:44:59")
        // With the adapter off, the second attempt fails at once, though "connecting" is still
        // reported first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        DHBleSdk.connectDeviceWithModel(BleDevice().apply { bleMac = "C0:11:22:33:44:59" })
        idle()

        assertEquals(
            listOf("connecting", "failed NOTIFY_CHARACTERISTIC_MISSING", "connecting", "failed BLUETOOTH_DISABLED"),
            events
        )
    }
}
