/*
 * Lists which writes to send to the ring: the 0504 payload and optional temperature and stress
 * commands, where null means skip.
 */
package com.lormevia.app.lormevia_app

data class F01AutoDetectWritePlan(
    val send0504: Boolean,
    val temperatureCommand: String?,
    val stressCommand: String?,
) {
    val hasCommands: Boolean
        get() = send0504 || temperatureCommand != null || stressCommand != null

    companion object {
        fun none(): F01AutoDetectWritePlan = F01AutoDetectWritePlan(
            send0504 = false,
            temperatureCommand = null,
            stressCommand = null,
        )
    }
}
