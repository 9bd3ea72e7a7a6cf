/*
 * Holds the write characteristic UUID and reads the command byte from frames that start with bytes
 * 0xFE 0xFC.
 */
package com.lormevia.app.lormevia_app.sr09

object Sr09RawProtocol {
    const val WRITE_UUID = "000033f3-0000-1000-8000-00805f9b34fb"

    fun commandOf(frame: ByteArray?): Int? {
        if (frame == null || frame.size < 3) return null
        if (frame[0] != 0xfe.toByte() || frame[1] != 0xfc.toByte()) return null
        return frame[2].toInt() and 0xff
    }
}
