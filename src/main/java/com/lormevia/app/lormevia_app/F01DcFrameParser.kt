/*
 * Cuts a raw string into frames, one for each "DC" marker followed by an "LT" marker, and splits
 * each body into a length field, type, command and payload. A body whose fourth and fifth
 * characters are "02" gets a three-character length field, and any other body gets two. A body
 * starting with "14" may first be rebuilt behind a three-digit count, and the frame then keeps the
 * payload and the rebuilt body or the rejected candidate.
 */
package com.lormevia.app.lormevia_app

internal object F01DcFrameParser {
    data class Frame(
        val type: String,
        val command: String,
        val payload: String,
        val lengthField: String,
        val dc14Payload: String? = null,
        val dc14NormalizedBody: String? = null,
        val dc14FalsePositiveCommand: String? = null
    )

    fun parse(raw: String): List<Frame> {
        val frames = mutableListOf<Frame>()
        var searchFrom = 0
        while (searchFrom < raw.length) {
            val start = raw.indexOf("DC", searchFrom)
            if (start < 0) break
            val end = raw.indexOf("LT", start + 2)
            if (end < 0) break
            var body = raw.substring(start + 2, end)
            // Scanning resumes after this "LT", so a "DC" inside a body never starts another
            // frame.
            searchFrom = end + 2

            if (body.length < 8) continue

            var dc14Payload: String? = null
            var dc14NormalizedBody: String? = null
            var dc14FalsePositiveCommand: String? = null
            if (body.length >= 5 && body.substring(3, 5) == "02") {
                // Three-digit length form: no DC14 handling.
            } else if (body.length >= 10 && body.startsWith("14")) {
                val candidate = body.substring(4, 8)
                if (candidate[0] != '0' && candidate[1] != '0') {
                    val command = body.substring(2, 4)
                    val payload = body.substring(8)
                    dc14Payload = payload
                    body = (payload.length / 2).toString().padStart(3, '0') + command + candidate + payload
                    dc14NormalizedBody = body
                } else {
                    // Keeps the rejected four characters, and the body is split as received.
                    dc14FalsePositiveCommand = candidate
                }
            }

            val commandOffset = if (body.length >= 5 && body.substring(3, 5) == "02") 3 else 2
            val lengthEnd = commandOffset + 2
            if (body.length < lengthEnd) continue
            val type = body.substring(commandOffset, lengthEnd)
            // With offset 3 an eight-character body has no room for the four command characters,
            // so command and payload stay empty.
            val command = if (body.length >= lengthEnd + 4) {
                body.substring(lengthEnd, commandOffset + 6)
            } else {
                ""
            }
            val payload = if (body.length > commandOffset + 6) {
                body.substring(commandOffset + 6)
            } else {
                ""
            }
            val lengthField = body.substring(0, commandOffset)
            frames.add(
                Frame(
                    command = command,
                    payload = payload,
                    type = type,
                    lengthField = lengthField,
                    dc14Payload = dc14Payload,
                    dc14NormalizedBody = dc14NormalizedBody,
                    dc14FalsePositiveCommand = dc14FalsePositiveCommand
                )
            )
        }
        return frames
    }
}
