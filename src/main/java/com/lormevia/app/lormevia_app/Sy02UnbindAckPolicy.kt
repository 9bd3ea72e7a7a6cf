/*
 * Decides whether a raw notification is the unbind acknowledgement: either the bare three-byte
 * payload, or a frame of at least eight bytes starting with the prefix byte and ending with that
 * payload.
 */
package com.lormevia.app.lormevia_app

object Sy02UnbindAckPolicy {
    private val unbindAckPayload = byteArrayOf(0x03, 0x01, 0x30)
    private const val RW_FRAME_PREFIX = 0xAB.toByte()
    private const val MIN_RW_FRAME_SIZE = 8

    fun matches(rawNotification: ByteArray): Boolean {
        if (rawNotification.contentEquals(unbindAckPayload)) {
            return true
        }
        // A seven-byte input, or one not starting with the prefix, returns false before the tail
        // is compared.
        if (rawNotification.size < MIN_RW_FRAME_SIZE || rawNotification.firstOrNull() != RW_FRAME_PREFIX) {
            return false
        }
        return rawNotification.takeLast(unbindAckPayload.size)
            .toByteArray()
            .contentEquals(unbindAckPayload)
    }
}
