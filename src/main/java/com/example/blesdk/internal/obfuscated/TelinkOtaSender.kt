/*
 * Streams a firmware image to a device in numbered 16-byte packets, one write at a time, and then
 * sends an end command. sendNextPacket builds the next packet and queues it through writeCommand.
 * Each write completion is expected to call onWriteDone, which either sends the following packet
 * or, once the end command is out, resets and reports onFinish. All transfer state lives in the
 * shared fields of this object, so firmwareData, totalPackets and sending must be set before the
 * first sendNextPacket, and fail, onTimeout and reset clear them again.
 */
package com.example.blesdk.internal.obfuscated

import android.os.Handler
import android.os.Looper
import com.example.blesdk.callback.OnFileTransferCallback

internal object TelinkOtaSender {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    private const val CHUNK = 16
    private const val TELINK_WRITE_COMMAND_END_FLAG = 2
    private const val OTA_STATUS_PREPARE = 1
    private const val OTA_STATUS_FW_DATA_TRANSMITED = 4
    private const val OTA_STATUS_COMPLETED = 5

    @JvmField
    var state: Int = OTA_STATUS_PREPARE
    @JvmField
    var sending: Boolean = false
    @JvmField
    var firmwareData: ByteArray = ByteArray(0)
    @JvmField
    var totalPackets: Int = 0
    /**
     * Starts at -1 so that the first sendNextPacket call sends packet 0.
     */
    @JvmField
    var currentIndex: Int = -1
    @JvmField
    var progress: Int = 0
    @JvmField
    var callback: OnFileTransferCallback? = null

    @JvmField
    val timeoutTask = Runnable { onTimeout() }

    @JvmStatic
    fun sendNextPacket() {
        if (!sending) return
        val nextIndex = currentIndex + 1
        // After the last packet, the end command carries the last index and its bitwise
        // complement; for index 9 the complement is -10, which gives the bytes 0xF6 and 0xFF.
        // State becomes COMPLETED before the write so that the next onWriteDone finishes the
        // transfer.
        if (nextIndex >= totalPackets) {
            XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "所有数据包发送完毕,发送OTA End")
            state = OTA_STATUS_COMPLETED
            val idx = currentIndex
            val endValue = idx.inv()
            val endCmd = ByteArray(20)
            endCmd[0] = (TELINK_WRITE_COMMAND_END_FLAG and 0xff).toByte()
            endCmd[1] = 0xFF.toByte()
            endCmd[2] = (idx and 0xff).toByte()
            endCmd[3] = (idx shr 8 and 0xff).toByte()
            endCmd[4] = (endValue and 0xff).toByte()
            endCmd[5] = (endValue shr 8 and 0xff).toByte()
            writeCommand(endCmd)
            return
        }
        currentIndex = nextIndex
        state = OTA_STATUS_FW_DATA_TRANSMITED
        val offset = currentIndex * CHUNK
        val remaining = firmwareData.size - offset
        val toRead = minOf(CHUNK, remaining)
        // A short last chunk is padded up to the next multiple of CHUNK
        val payloadSize = if (toRead == CHUNK) CHUNK else (toRead / CHUNK + 1) * CHUNK
        // Two index bytes, the payload and two CRC bytes make a 20-byte packet; any bytes the
        // firmware does not fill stay 0xFF.
        val packet = ByteArray(payloadSize + 4)
        packet.fill(0xFF.toByte())
        packet[0] = (currentIndex and 0xff).toByte()
        packet[1] = (currentIndex shr 8 and 0xff).toByte()
        System.arraycopy(firmwareData, offset, packet, 2, toRead)
        // CRC-16/MODBUS over the packet index and payload
        val crcTable = intArrayOf(0, 0xA001)
        var crc = 0xFFFF
        for (pos in 0 until payloadSize + 2) {
            var value = packet[pos].toInt()
            for (bit in 0 until 8) {
                crc = (crcTable[(crc xor value) and 1] xor (crc shr 1)) and 0xffff
                value = value shr 1
            }
        }
        packet[payloadSize + 2] = (crc and 0xff).toByte()
        packet[payloadSize + 3] = (crc shr 8 and 0xff).toByte()
        if (writeCommand(packet)) {
            // Progress is reported only when the whole percent changes: with 200 packets, packet 0
            // gives 0% and is skipped, while packet 1 gives 1% and calls onProgress with 0.01.
            val percent = ((currentIndex + 1).toFloat() / totalPackets * 100).toInt()
            if (percent != progress) {
                progress = percent
                callback?.onProgress((currentIndex + 1).toFloat() / totalPackets)
            }
        }
    }

    /** 写入完成：OTA End 已写出则升级完成，否则发送下一包 */
    @JvmStatic
    fun onWriteDone() {
        if (!sending) return
        if (state == OTA_STATUS_COMPLETED) {
            val finished = callback
            reset()
            finished?.onFinish()
            return
        }
        sendNextPacket()
    }

    @JvmStatic
    fun onTimeout() {
        XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "OTA超时")
        reset()
        callback?.onFail(3)
    }

    @JvmStatic
    fun writeCommand(data: ByteArray): Boolean {
        val queued = RingBleConnection.enqueueIo(RingBleConnection.GattIoType.TELINK_WRITE, data)
        // A refused enqueue ends the transfer with code 5 through fail.
        if (!queued) {
            fail(5, "Telink OTA write start failed")
        }
        return queued
    }

    @JvmStatic
    fun fail(code: Int, reason: String) {
        if (!sending) return
        XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", reason)
        reset()
        callback?.onFail(code)
    }

    @JvmStatic
    fun reset() {
        sending = false
        state = OTA_STATUS_PREPARE
        currentIndex = -1
        totalPackets = 0
        progress = 0
        firmwareData = ByteArray(0)
        // Cancels any pending post of timeoutTask; callback stays set, so onTimeout and fail can
        // still report after calling reset.
        mainHandler.removeCallbacks(timeoutTask)
    }
}
