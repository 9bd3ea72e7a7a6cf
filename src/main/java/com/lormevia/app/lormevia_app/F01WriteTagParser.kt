/*
 * Reads a write tag by prefix. Each field is set only when the tag starts with that field's exact
 * prefix, and a value runs up to the first space.
 */
package com.lormevia.app.lormevia_app

/**
 * Parses the small, string-carried metadata attached to transport writes.
 */
internal object F01WriteTagParser {
    data class Metadata(
        val rawTag: String,
        val command: String?,
        val acknowledgementCommand: String?,
        val authorized0502RequestId: Long?,
        val powerOff: Boolean,
        val lowPriorityCurrentSteps: Boolean,
    )

    /**
     * All prefix checks are case-sensitive except the one for lowPriorityCurrentSteps. A tag such
     * as "cmd= x" leaves a blank value, which ifBlank turns into null.
     */
    fun parse(tag: String): Metadata = Metadata(
        rawTag = tag,
        command = if (tag.startsWith("cmd=")) tag.substringAfter("cmd=").substringBefore(' ').ifBlank { null } else null,
        acknowledgementCommand = if (tag.startsWith("ack=")) tag.substringAfter("ack=").substringBefore(' ').ifBlank { null } else null,
        authorized0502RequestId = if (tag.startsWith("cmd=0502 authorized ")) {
            // requestId= may appear anywhere after the prefix; a missing or non-numeric value
            // yields null.
            tag.substringAfter("requestId=", "").substringBefore(' ').toLongOrNull()
        } else {
            null
        },
        powerOff = tag.startsWith("device_control=power_off "),
        lowPriorityCurrentSteps = tag.startsWith("cmd=0502 low=steps_current_hour", ignoreCase = true),
    )
}
