package com.lormevia.app.lormevia_app

import java.util.Locale

/**
 * The companion bridge passes on only read, sync and connection commands. The command is the
 * "command" argument, or the method itself when no command is given.
 */
object HealthBleCommands {
    private val allowedPrefixes = listOf("read", "get", "load", "sync", "connect", "disconnect", "scan")

    fun allows(method: String, arguments: Any?): Boolean {
        val command = ((arguments as? Map<*, *>)?.get("command") ?: method).toString().trim().lowercase(Locale.ROOT)
        return allowedPrefixes.any(command::startsWith)
    }
}
