package com.example.blesdk.utils

object CryptoUtil {

    /** CRC-16/X-25 (poly 0x1021 reflected, init 0xFFFF, xorout 0xFFFF) over the key frame */
    @JvmStatic
    fun CRC_16_X26(bytes: ByteArray): Int {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1
            }
        }
        return crc.inv() and 0xFFFF
    }
}
