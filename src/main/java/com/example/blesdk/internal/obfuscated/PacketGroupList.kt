package com.example.blesdk.internal.obfuscated

/**
 * A list of frames with a cursor. groupIndex starts at 0 and currentGroup stays null until
 * assigned.
 */
internal class PacketGroupList(
    @JvmField val groups: List<CommandFrame>,
    @JvmField val name: String?
) {
    @JvmField
    var groupIndex: Int = 0
    @JvmField
    var currentGroup: CommandFrame? = null
    /** Posted to the main looper once the last frame is done, after the results it delivered. */
    @JvmField
    var onFinish: Runnable? = null
}
