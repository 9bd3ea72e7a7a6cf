/*
 * Feeds hand-built reply payloads and frames into BleResultHelper and checks the beans and events
 * handed to ResultCallback listeners, then checks how CommandFrame lays out outgoing bytes.
 * Capture stands in for a listener and reports the codes it was built with. Some tests go through
 * the shared helper's handleFrame with listeners added only for those calls. Others call the
 * static analysis methods directly with a one-item listener list, and the bytes after each header
 * are traced into bean fields.
 */
package com.example.blesdk.internal.obfuscated

import com.example.blesdk.bean.function.BrightScreenTimeBean
import com.example.blesdk.bean.function.FirmVersionBean
import com.example.blesdk.bean.function.HealthMonitorBean
import com.example.blesdk.bean.function.PowerBean
import com.example.blesdk.bean.sync.HealthDataSyncBean
import com.example.blesdk.blering.BaseDataCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

/** Parsers fed frames built here; payloads start with the 3-byte key header. */
@RunWith(RobolectricTestRunner::class)
class BleResultHelperTest {

    /**
     * Records each onResult value in results and each onFail and onData call as a string in
     * events, keeping arrival order; getCallback is null.
     */
    private class Capture(private vararg val codes: Int) : ResultCallback<Any> {
        val results = mutableListOf<Any?>()
        val events = mutableListOf<String>()
        override fun getCodes() = codes
        override fun onFail(id: Int, code: Int) { events.add("fail $id $code") }
        override fun onResult(result: Any?) { results.add(result) }
        override fun onData(id: Byte, length: Int) { events.add("ack $id $length") }
        override fun getCallback(): BaseDataCallback<Any>? = null
    }

    /**
     * Fixed values 0xAB, 0x11 and 0 surround the payload size, so two frames built here differ
     * only in key, operation and payload.
     */
    private fun frame(key: BleKey, op: OperationType, payload: ByteArray) =
        BleProtocolFrame(0xAB, 0x11, payload.size, 0, key, op, payload)

    @Test
    fun deviceInfoRepliesBecomeBeansAndShortRepliesAcks() {
        val helper = BleResultHelper.getInstance()
        val power = Capture(515)
        val firmware = Capture(516)
        helper.listeners.add(power)
        helper.listeners.add(firmware)
        // The helper is shared, so the listeners are removed in finally even if a call throws,
        // keeping them out of other tests.
        try {
            // After the header, 85 is the level, 0x0F then 0xA0 read high byte first give 4000 for
            // the voltage, and 1 is the status.
            helper.handleFrame(frame(BleKey.BLE_KEY_POWER, OperationType.READ, byteArrayOf(2, 3, 0x10, 85, 0x0F, 0xA0.toByte(), 1)))
            // Firmware bytes 1, 2 and 7 are joined with dots into 1.2.7.
            helper.handleFrame(frame(BleKey.BLE_KEY_FIRMWARE_VERSION, OperationType.READ, byteArrayOf(2, 4, 0x10, 1, 2, 7)))
            // The same read with one byte after the header produces no bean; the test expects
            // onFail with 516 and 2001 instead.
            helper.handleFrame(frame(BleKey.BLE_KEY_FIRMWARE_VERSION, OperationType.READ, byteArrayOf(2, 4, 0x10, 1)))
            // An UPDATE whose only byte after the header is 0 becomes onData with 0 and 515, not a
            // result.
            helper.handleFrame(frame(BleKey.BLE_KEY_POWER, OperationType.UPDATE, byteArrayOf(2, 3, 0)))
        } finally {
            helper.listeners.remove(power)
            helper.listeners.remove(firmware)
        }
        val bean = power.results.single() as PowerBean
        assertEquals(85, bean.power)
        assertEquals(4000, bean.voltage)
        assertEquals(1, bean.powerStatus)
        assertEquals(listOf("ack 0 515"), power.events)
        assertEquals("1.2.7", (firmware.results.single() as FirmVersionBean).deviceNo)
        assertEquals(listOf("fail 516 2001"), firmware.events)
    }

    @Test
    fun timedMonitorReplyCarriesTheWindowAndInterval() {
        val capture = Capture(549)
        // After the header, 1 opens the monitor, 8, 30, 20, 0 are the start and end hour and
        // minute, and 15 becomes remindDuration.
        BleResultHelper.analysisHealthMonitor(byteArrayOf(2, 0x25, 0x10, 1, 8, 30, 20, 0, 15), arrayListOf(capture))
        val bean = capture.results.single() as HealthMonitorBean
        assertTrue(bean.isOpen)
        assertEquals(listOf(8, 30, 20, 0), listOf(bean.startHour, bean.startMin, bean.endHour, bean.endMin))
        assertEquals(15, bean.remindDuration)
    }

    @Test
    fun brightScreenTimeReplyWithOneDurationBecomesABean() {
        val capture = Capture(520)
        // durationNums is the string 30, taken from the last payload byte.
        BleResultHelper.analysisBrightScreenTime(0, arrayListOf(capture), byteArrayOf(2, 8, 0x10, 10, 30))
        assertEquals("30", (capture.results.single() as BrightScreenTimeBean).durationNums)
    }

    @Test
    fun realtimeHeartRateKeepsEveryRecordOfTheFrame() {
        val tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
        val epoch = 1_772_352_000L
        // The device time is epoch minus 946_684_800 plus the local zone offset in seconds, so the
        // parser must undo both to give back epoch.
        val t = epoch - 946_684_800L + tz
        // Four bytes, high byte first.
        val time = byteArrayOf((t shr 24).toByte(), (t shr 16).toByte(), (t shr 8).toByte(), t.toByte())
        val capture = Capture(548)
        // Each record is four time bytes, a heart rate and a 0; two records follow the header,
        // with rates 80 and 82, and both must end up in one bean.
        BleResultHelper.analysisJLHealthData(
            548, arrayListOf(capture), byteArrayOf(2, 0x24, 0) + time + byteArrayOf(80, 0) + time + byteArrayOf(82, 0)
        )
        val bean = capture.results.single() as HealthDataSyncBean
        assertEquals(1, bean.dataType)
        assertEquals(listOf(80, 82), bean.hrPartData.map { it.hr })
        assertEquals(epoch, bean.hrPartData[0].time)
    }

    @Test
    fun framesWithTheSameFieldsAndPayloadBytesAreEqual() {
        val first = frame(BleKey.BLE_KEY_POWER, OperationType.READ, byteArrayOf(2, 3, 0x10, 85))
        val second = frame(BleKey.BLE_KEY_POWER, OperationType.READ, byteArrayOf(2, 3, 0x10, 85))
        // Arrays compare by identity by default, so equality and set lookup pass only if
        // BleProtocolFrame compares and hashes its payload by content.
        assertEquals(first, second)
        assertTrue(second in setOf(first))
    }

    @Test
    fun commandFramesCarryKeyOperationAndTheFollowUpFlags() {
        val cmd = CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_HEART_RATE, OperationType.READ, byteArrayOf(7), false)
        // The built frame is 0xAB, 0x01, a two-byte length 0, 4, then the CRC of the four-byte
        // body high byte first, then the body: header 5, 3, 0x10 and the data byte 7.
        val built = cmd.buildFrame(byteArrayOf(7))
        assertArrayEquals(byteArrayOf(0xAB.toByte(), 0x01, 0, 4), built.copyOfRange(0, 4))
        assertArrayEquals(byteArrayOf(5, 3, 0x10, 7), built.copyOfRange(6, 10))
        val crc = com.example.blesdk.utils.CryptoUtil.CRC_16_X26(byteArrayOf(5, 3, 0x10, 7))
        assertEquals(crc, ((built[4].toInt() and 0xff) shl 8) or (built[5].toInt() and 0xff))
        // "next packet" and "delete" replies of the data flows
        assertArrayEquals(byteArrayOf(5, 3, 0x11), cmd.buildEmptyFrame().copyOfRange(6, 9))
        assertArrayEquals(byteArrayOf(5, 3, 0x30), cmd.emptyFrame().copyOfRange(6, 9))
        val ack = CommandFrame(CommandKind.SET_ACK, BleKey.BLE_KEY_POWER, OperationType.READ, ByteArray(0), true)
        // A SET_ACK command with true as its last argument carries 0x11 in the second byte instead
        // of 0x01.
        assertEquals(0x11, ack.buildFrame(ByteArray(0))[1].toInt())
        // CRC-16/X-25 check value
        assertEquals(0x906E, com.example.blesdk.utils.CryptoUtil.CRC_16_X26("123456789".toByteArray()))
    }
}
