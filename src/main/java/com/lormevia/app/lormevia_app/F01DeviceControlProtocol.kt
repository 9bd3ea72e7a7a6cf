package com.lormevia.app.lormevia_app

/**
 * Builds "DC0001...LT" frames for the supported device-control commands.
 */
internal object F01DeviceControlProtocol {
    private val supportedCommands = setOf("0507", "0602")

    /**
     * Input is trimmed and upper-cased first. Any other command returns null.
     */
    fun frame(command: String): String? {
        val normalized = command.trim().uppercase()
        if (normalized !in supportedCommands) return null
        return "DC0001${normalized}LT"
    }
}
