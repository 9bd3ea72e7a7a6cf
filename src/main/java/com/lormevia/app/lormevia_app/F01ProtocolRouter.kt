/*
 * Sorts command codes into channels and decides whether each one needs a history acknowledgement.
 * route trims and uppercases the command and takes the first matching rule in the channel when. It
 * then marks history when the channel is HISTORY, when the code is in the ack set or is 0502 or
 * 0505, or when F01BatchHistoryProtocol reports a transfer tail.
 */
package com.lormevia.app.lormevia_app

object F01ProtocolRouter {
    private val historySyncCommands = F01HistoryProtocol.transferCommands
    private val historyAckCommands = F01HistoryProtocol.ackCommands

    data class Route(
        val command: String,
        val type: String,
        val channel: Channel,
        val history: Boolean,
    )

    enum class Channel {
        CONTROL,
        REALTIME,
        HISTORY,
        SLEEP,
        BATTERY,
        UNKNOWN,
    }

    fun isHistorySyncCommand(command: String): Boolean {
        return command.trim().uppercase() in historySyncCommands
    }

    fun requiresHistoryAck(command: String): Boolean {
        return command.trim().uppercase() in historyAckCommands
    }

    fun route(type: String, command: String): Route {
        val typeCode = command.trim().uppercase()
        // Rules are checked top to bottom, so their order settles overlaps: 0501 starts with 05
        // but hits BATTERY first, while 0503 falls to CONTROL unless it is a history sync code.
        val channel = when {
            typeCode.startsWith("14") || typeCode.startsWith("04") -> Channel.SLEEP
            typeCode == "0501" || typeCode == "0506" || typeCode.startsWith("15") -> Channel.BATTERY
            typeCode in historySyncCommands -> Channel.HISTORY
            typeCode.startsWith("11") ||
                typeCode.startsWith("12") ||
                typeCode.startsWith("16") ||
                typeCode.startsWith("19") -> Channel.REALTIME
            typeCode.startsWith("05") ||
                typeCode.startsWith("06") ||
                typeCode.startsWith("07") ||
                typeCode.startsWith("08") ||
                typeCode.startsWith("09") -> Channel.CONTROL
            else -> Channel.UNKNOWN
        }
        // 0502, 0505, transfer tails and the sleep fragments 1400/1401 need an ack even though
        // they route outside HISTORY.
        val requiresHistoryAck = channel == Channel.HISTORY ||
            typeCode in historyAckCommands ||
            typeCode == "0502" ||
            typeCode == "0505" ||
            F01BatchHistoryProtocol.isTransferTail(typeCode)
        // The type is normalized the same way but plays no part in the channel or ack decision.
        return Route(
            command = typeCode,
            type = type.trim().uppercase(),
            channel = channel,
            history = requiresHistoryAck,
        )
    }
}
