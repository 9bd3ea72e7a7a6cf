/*
 * Takes the text between the first "AB" and the last "BA" and splits it into a four-character
 * command, a two-hex-digit length and a payload clipped to that length.
 */
package com.lormevia.app.lormevia_app

/** Parser for hex frames wrapped in an AB ... BA envelope. */
object F01AbFrameParser {
    data class Frame(
        val command: String,
        val payload: String,
        val declaredPayloadLength: Int,
    )

    fun parse(raw: String): Frame? {
        val ab = raw.indexOf("AB")
        val ba = raw.lastIndexOf("BA")
        /**
         * Null unless "BA" starts more than six characters after "AB".
         */
        if (ab < 0 || ba <= ab + 6) return null
        val frame = raw.substring(ab + 2, ba)
        if (frame.length < 6) return null
        val command = frame.substring(0, 4)
        val declaredPayloadLength = frame.substring(4, 6).toIntOrNull(16) ?: 0
        /**
         * For "AB01020512BA", the command is "0102" and 5 is declared, but only "12" remains, so
         * the payload is "12". An unparsable length gives 0 and an empty payload.
         */
        val payloadLength = minOf(declaredPayloadLength, (frame.length - 6).coerceAtLeast(0))
        return Frame(
            command = command,
            payload = frame.substring(6, 6 + payloadLength),
            declaredPayloadLength = declaredPayloadLength,
        )
    }
}
