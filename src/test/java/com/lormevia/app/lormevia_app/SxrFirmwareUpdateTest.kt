/*
 * Drives a firmware update end to end under Robolectric: a loopback HTTP server hands out a text
 * package of "#" header lines, an "@" block line and hex data lines, and the fake ring answers the
 * app's writes from the onWrite rules set up in setUp. The link is opened on the headless engine
 * first, and then calls switch to the consented activity's engine. Each test starts an update over
 * the "sxr_ble" channel and waits for the last firmware_update event to reach success or failed.
 * It then compares the packets written to dc03 byte for byte with packets rebuilt from the same
 * lines.
 */
package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothGattCharacteristic
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Firmware update through the foreground "sxr_ble" router: a loopback package server and a fake ring that takes OTA packets. */
@RunWith(RobolectricTestRunner::class)
class SxrFirmwareUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:EE"
    private val dc01 = bleUuid("dc01")
    private val dc02 = bleUuid("dc02")
    private val dc03 = bleUuid("dc03")
    private val dc04 = bleUuid("dc04")
    private val events = mutableListOf<Map<*, *>>()
    /**
     * One server serves every test method of this class and is closed in tearDown; answer() sets
     * the body each path returns, and requests keeps what the app sent.
     */
    private val server = LoopbackHttpServer()
    private lateinit var ring: FakeRingDevice
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var engine: FlutterEngine

    // What the fake ring answers: OTA mode (0102), each packet's ack (0103, none when null), the install (0105).
    private var enterAnswer = "1"
    /**
     * Set to null in the silent-ring case, so the ring takes the block header but never
     * acknowledges it and the update has to time out.
     */
    private var packetAck: String? = "1"

    // 131 data lines of 4 bytes in one block at 0x00010000.
    private val dataLines = (0 until 131).map { String.format(Locale.US, "%08X", 0x0A0B0C00 + it * 0x00010203) }
    /**
     * The "#lines:131" header matches dataLines.size, and "5A3C" after the block address is the
     * checksum that the expected header carries low byte first.
     */
    private val firmware = (listOf("#version:2.1.0", "#model:F01", "#lines:131", "@00010000 5A3C") + dataLines).joinToString("\n")

    @Before
    fun setUp() {
        val (fakeRing, headless) = pairedRingBackgroundEngine(ringId, events)
        ring = fakeRing
        val otaMode = listOf(
            FakeRingDevice.Service(
                bleUuid("dc00"),
                ring.services.single().characteristics + listOf(
                    FakeRingDevice.Characteristic(dc03, BluetoothGattCharacteristic.PROPERTY_WRITE),
                    FakeRingDevice.Characteristic(dc04, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                ),
            ),
        )
        // The writes are matched in order: the version query and the OTA-mode request on dc01,
        // then the exact two-byte 01 05 finish on dc03 before any other dc03 write, so the finish
        // gets the install answer and never a packet ack.
        ring.onWrite = { w ->
            val text = String(w.bytes)
            when {
                w.characteristic == dc01 && text == "DC00010101LT" -> ring.notify("DC05020101${"1.0.7"}LT".toByteArray(), dc02)
                w.characteristic == dc01 && text == "DC00010102LT" -> {
                    // Accepting, the ring restarts in OTA mode, where it offers the OTA channel.
                    if (enterAnswer == "1") ring.services = otaMode
                    // The answer is sent even when enterAnswer is "0", so a refusal reaches the
                    // app as a reply rather than as silence.
                    ring.notify("DC01020102${enterAnswer}LT".toByteArray(), dc02)
                }
                w.characteristic == dc03 && w.bytes.contentEquals(byteArrayOf(1, 5)) -> ring.notify("DC01020105${"1"}LT".toByteArray(), dc04)
                w.characteristic == dc03 -> packetAck?.let { ring.notify("DC01020103${it}LT".toByteArray(), dc04) }
            }
        }
        engine = headless
        // The link must be up before the activity exists; after that engine is replaced, so every
        // later call goes to the activity's engine, while events still collects what the headless
        // setup registered.
        assertEquals(true, (call("ensureBackgroundSyncConnection", mapOf("reason" to "ota", "waitTimeoutMs" to 5_000)) as Map<*, *>)["connected"])
        activity = consentedMainActivity()
        engine = activity.get().flutterEngine!!
    }

    @After
    fun tearDown() {
        // Leaving the app clears the process-wide foreground flags after their grace delay.
        activity.pause().stop().destroy()
        // Idling one second lets the delayed clearing of those flags run before the next test
        // starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        server.close()
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        val reply = DartReply()
        engine.dartExecutor.dartMessenger.call("sxr_ble", method, args, reply)
        idleMainUntil { reply.done }
        // A call that fails yields its error code instead of null, so assertions can compare
        // either result against one value.
        return reply.value ?: reply.errorCode
    }

    /** Starts an update; the events seen are those of this update only. */
    private fun start(path: String, token: String): Any? {
        // Without clearing, awaitEnd could return the success or failed event left by an earlier
        // update in the same test.
        events.clear()
        return call("startFirmwareUpdate", mapOf("deviceId" to ringId, "url" to server.baseUrl + path, "version" to "2.1", "accessToken" to token))
    }

    private fun updates() = events.filter { it["type"] == "firmware_update" }

    private fun awaitEnd(): Map<*, *> {
        // Only the last firmware_update event counts, so a state that passed earlier in the run
        // does not end the wait.
        idleMainUntil { updates().lastOrNull()?.get("state") in setOf("success", "failed") }
        return updates().last()
    }

    private fun otaPackets() = ring.writes.filter { it.characteristic == dc03 }.map { it.bytes }

    private fun littleEndian(lines: List<String>): ByteArray =
        ByteBuffer.allocate(lines.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { lines.forEach { putInt(it.toLong(16).toInt()) } }.array()

    @Test
    fun firmwareUpdateDownloadsWithTheTokenWritesTheOtaPacketsAndTheRingReportsItsVersion() {
        assertEquals("1.0.7", call("requestFirmwareVersion", mapOf("deviceId" to ringId)))
        server.answer("/fw/f01.txt", 200, firmware, "text/plain")

        assertEquals(true, start("/fw/f01.txt", "tok-1"))
        assertEquals("success", awaitEnd()["state"])

        // single() also checks that the package was fetched exactly once.
        assertEquals("Bearer tok-1", server.requests.single().headers["authorization"])
        assertTrue(ring.writes.any { it.characteristic == dc01 && String(it.bytes) == "DC00010102LT" })
        // Block header 01 04, address, 524 bytes and checksum low byte first; 60 lines a packet at MTU 247; then 01 05.
        val header = byteArrayOf(1, 4, 0, 0, 1, 0, 0x0C, 2, 0, 0, 0x3C, 0x5A)
        // 60 + 60 + 11 = 131 lines, so the third data packet carries 44 bytes.
        val expected = listOf(header, littleEndian(dataLines.subList(0, 60)), littleEndian(dataLines.subList(60, 120)), littleEndian(dataLines.subList(120, 131)), byteArrayOf(1, 5))
        val packets = otaPackets()
        assertEquals(expected.size, packets.size)
        expected.zip(packets).forEach { (want, got) -> assertArrayEquals(want, got) }

        assertEquals(listOf("started", "downloading", "entering", "preparing", "ready", "writing", "finishing", "success"), updates().map { it["state"] }.distinct())
        // The four writing events follow three data packets; the test pins these exact values, so
        // a change in how progress is computed shows up here.
        assertEquals(listOf(40, 58, 76, 95), updates().filter { it["state"] == "writing" }.map { it["progress"] })
        val state = call("getFirmwareUpdateState") as Map<*, *>
        // The reported version is the package's "#version:2.1.0" and not the "2.1" passed to
        // startFirmwareUpdate.
        assertEquals(listOf("success", 100, "2.1.0", false), listOf(state["state"], state["progress"], state["version"], state["inProgress"]))

        // The installed package is not offered again; once the server's package changes, it is.
        assertEquals(false, (call("checkFirmwareUpdate", mapOf("deviceId" to ringId)) as Map<*, *>)["available"])
        // Appending one more data line is enough to make the same URL count as a new package.
        server.answer("/fw/f01.txt", 200, firmware + "\n0A0B0C0D", "text/plain")
        assertEquals(true, (call("checkFirmwareUpdate", mapOf("deviceId" to ringId)) as Map<*, *>)["available"])
        assertEquals("available", (call("getFirmwareUpdateState") as Map<*, *>)["state"])
    }

    @Test
    fun aRefusedDownloadARefusingRingAndASilentRingEachFailTheUpdateAndResetClearsIt() {
        server.answer("/fw/f01.txt", 200, firmware, "text/plain")
        // An empty 401 body makes the download fail before the ring is touched.
        server.answer("/fw/denied.txt", 401, "", "text/plain")

        assertEquals(true, start("/fw/denied.txt", "expired"))
        assertEquals("固件下载失败：请检查网络后重试", awaitEnd()["message"])
        assertEquals("Bearer expired", server.requests.single().headers["authorization"])
        // No OTA entry is requested when the download has failed.
        assertFalse(ring.writes.any { String(it.bytes) == "DC00010102LT" })
        // A retry inside the cooldown is refused until the state is reset.
        assertEquals(false, start("/fw/f01.txt", "tok-1"))
        assertEquals(true, call("resetFirmwareUpdateState", mapOf("deviceId" to ringId)))
        assertEquals("idle", (call("getFirmwareUpdateState") as Map<*, *>)["state"])

        enterAnswer = "0"
        assertEquals(true, start("/fw/f01.txt", "tok-1"))
        assertEquals("进入 OTA 失败：写入通道异常，请保持前台并重试", awaitEnd()["message"])
        // A ring that refuses OTA mode keeps its original services, so no packet is written.
        assertEquals(emptyList<ByteArray>(), otaPackets())
        call("resetFirmwareUpdateState", mapOf("deviceId" to ringId))

        // The ring takes the block header and then stays silent: the update waits for the ack and
        // times out; a reset meanwhile still shows the running update.
        enterAnswer = "1"
        packetAck = null
        assertEquals(true, start("/fw/f01.txt", "tok-1"))
        // Resetting only after the first packet has gone out tests a reset that arrives while the
        // update is running.
        idleMainUntil { otaPackets().isNotEmpty() }
        call("resetFirmwareUpdateState", mapOf("deviceId" to ringId))
        val running = call("getFirmwareUpdateState") as Map<*, *>
        assertEquals(listOf("started", true), listOf(running["state"], running["inProgress"]))
        assertEquals("OTA写入超时：请保持戒指靠近手机、App停留前台后重试", awaitEnd()["message"])
        // Only the block header went out, because the update waits for each ack before it sends
        // the next packet.
        assertEquals(1, otaPackets().size)
    }
    @Test
    fun eachBlockHeaderAndItsPacketsCoverThatBlocksLinesAndALastLoneLineIsSent() {
        // Blocks of 70, 10 and 61 lines: at 60 lines a packet the last block ends on a lone line.
        val blocks = listOf(70, 10, 61).mapIndexed { b, count -> (0 until count).map { String.format(Locale.US, "%08X", 0x01020300 * (b + 1) + it) } }
        // The blocks sit at 00010000, 00020000 and 00030000, and 70 + 10 + 61 = 141 matches
        // "#lines:141".
        val text = listOf("#version:2.2.0", "#model:F01", "#lines:141") + blocks.flatMapIndexed { b, lines -> listOf("@000${b + 1}0000 5A3C") + lines }
        server.answer("/fw/blocks.txt", 200, text.joinToString("\n"), "text/plain")

        assertEquals(true, start("/fw/blocks.txt", "tok-1"))
        assertEquals("success", awaitEnd()["state"])
        // For block 0 this gives 01 04 00 00 01 00, then 280 = 0x118 as 18 01 00 00, then 3C 5A.
        fun header(b: Int, lines: Int) = byteArrayOf(1, 4, 0, 0, (b + 1).toByte(), 0) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(lines * 4).array() + byteArrayOf(0x3C, 0x5A)
        // chunked(60) splits the blocks as 60+10, 10 and 60+1: three headers, five data packets
        // and the 01 05 finish, nine writes in all.
        val expected = blocks.flatMapIndexed { b, lines -> listOf(header(b, lines.size)) + lines.chunked(60).map { littleEndian(it) } } + listOf(byteArrayOf(1, 5))
        val packets = otaPackets()
        assertEquals(expected.size, packets.size)
        expected.zip(packets).forEach { (want, got) -> assertArrayEquals(want, got) }
    }
}
