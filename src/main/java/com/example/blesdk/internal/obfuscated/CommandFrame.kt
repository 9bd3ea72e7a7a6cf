package com.example.blesdk.internal.obfuscated

import com.example.blesdk.utils.CryptoUtil
import java.util.ArrayDeque

internal class CommandFrame(
    val cmdSendType: CommandKind,
    val cmdKey: BleKey,
    val cmdKeyFlag: OperationType,
    val cmdPayload: ByteArray,
    val encrypted: Boolean
) {
    var sent: Boolean = false
    var received: Boolean = false
    var retryCount: Int = 0
    lateinit var lastFrame: ByteArray
    val pendingFrames: ArrayDeque<BleProtocolFrame> = ArrayDeque()
    var state: TransferState = TransferState.WAIT

    fun buildFrame(value: ByteArray): ByteArray = buildFrame(value, cmdKeyFlag)

    private fun buildFrame(value: ByteArray, flag: OperationType): ByteArray {
        val payloadLength = value.size + 3
        val packet = ByteArray(payloadLength)

        packet[0] = ((cmdKey.code shr 8) and 0xFF).toByte()
        packet[1] = (cmdKey.code and 0xFF).toByte()
        packet[2] = flag.code.toByte()
        if (value.isNotEmpty()) {
            value.copyInto(packet, destinationOffset = 3)
        }

        return packFrame(packet).also { lastFrame = it }
    }

    /** Asks the device to delete what it has sent (or, when nothing is left, ends the flow). */
    fun emptyFrame(): ByteArray = buildFrame(ByteArray(0), OperationType.DELETE)

    /** Asks the device for the next packet of the data it is sending. */
    fun buildEmptyFrame(): ByteArray = buildFrame(ByteArray(0), OperationType.READ_CONTINUE)

    /** Wraps the key frame in a header: 0xAB, protocol flag, length and CRC-16. */
    fun packFrame(keyframe: ByteArray): ByteArray {
        val payloadLen = keyframe.size
        val crc16Value = CryptoUtil.CRC_16_X26(keyframe)

        val frame = ByteArray(6 + payloadLen)
        frame[0] = 0xAB.toByte()
        frame[1] = (if (encrypted) 0x11 else 0x01).toByte()
        frame[2] = ((payloadLen shr 8) and 0xFF).toByte()
        frame[3] = (payloadLen and 0xFF).toByte()
        frame[4] = ((crc16Value shr 8) and 0xFF).toByte()
        frame[5] = (crc16Value and 0xFF).toByte()
        keyframe.copyInto(frame, destinationOffset = 6)
        return frame
    }
}
