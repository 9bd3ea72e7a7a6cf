/*
 * Picks how to read a frame's length field by parsing it as both decimal and hexadecimal and
 * keeping whichever lies nearer the payload length, with or without the command.
 */
package com.lormevia.app.lormevia_app

import kotlin.text.toIntOrNull

internal object F01DcFrameLengthPolicy {
    fun reportedLength(lengthField: String, command: String, payload: String): Int {
        val decimal = lengthField.toIntOrNull()
        val hexadecimal = runCatching { lengthField.toInt(16) }.getOrNull()
        val payloadLength = payload.length
        val payloadAndCommandLength = payloadLength + command.length

        fun mismatch(value: Int?): Int {
            return value?.let { declared ->
                minOf(
                    kotlin.math.abs(declared - payloadLength),
                    kotlin.math.abs(declared - payloadAndCommandLength)
                )
            } ?: Int.MAX_VALUE
        }

        // Ties go to decimal; the elvis covers the whole if, so a field that parses neither way
        // yields payloadLength. Example: field "10", 16-character payload, 4-character command:
        // hex 16 mismatches by 0, decimal 10 by 6, so 16 is returned.
        return if (
            mismatch(hexadecimal) < mismatch(decimal)
        ) {
            hexadecimal
        } else {
            decimal
        } ?: payloadLength
    }
}
