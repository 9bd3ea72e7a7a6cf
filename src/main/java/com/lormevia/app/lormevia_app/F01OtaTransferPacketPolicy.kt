/*
 * Builds OTA data packets from hex text lines. dataLineCount picks how many lines starting at
 * position go into one packet. dataPacket then joins those lines, with each line's byte pairs
 * reversed, and reports the count it used.
 */
package com.lormevia.app.lormevia_app

internal object F01OtaTransferPacketPolicy {
    data class DataPacket(
        val payload: String,
        val lineCount: Int,
    )

    private const val LAST_FULL_DATA_BLOCK_INDEX = 17

    fun dataLineCount(
        totalLines: Int,
        position: Int,
        blockDataIndex: Int,
        packetLines: Int,
    ): Int {
        val configuredPacketLines = packetLines.coerceAtLeast(1)
        // Before block index 17, a packet takes up to packetLines (at least 1), capped by the
        // lines left; e.g. 100 lines, position 98 and packetLines 4 give 2.
        return if (blockDataIndex < LAST_FULL_DATA_BLOCK_INDEX) {
            minOf(configuredPacketLines, totalLines - position)
        } else if (position + configuredPacketLines > totalLines) {
            // Leave the last remaining line out, but always send at least one.
            (totalLines - position - 1).coerceAtLeast(1)
        } else {
            // From block 17 on, with enough lines left, the count is a fixed 4 whatever
            // packetLines is.
            4
        }
    }

    fun dataPacket(
        lines: List<String>,
        position: Int,
        blockDataIndex: Int,
        packetLines: Int,
    ): DataPacket {
        val count = dataLineCount(
            totalLines = lines.size,
            position = position,
            blockDataIndex = blockDataIndex,
            packetLines = packetLines,
        )
        return DataPacket(
            payload = buildString {
                repeat(count) { offset ->
                    append(reverseHexPairs(lines[position + offset]))
                }
            },
            lineCount = count,
        )
    }

    /**
     * Example: "A1B2C3" becomes "C3B2A1".
     */
    private fun reverseHexPairs(hex: String): String =
        hex.trim()
            .chunked(2)
            .reversed()
            .joinToString("")
}
