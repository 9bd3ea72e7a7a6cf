/*
 * Collects each history metric's fragment and completion commands plus the batch commands, and
 * acknowledges those together with "1303".
 */
package com.lormevia.app.lormevia_app

object F01HistoryProtocol {
    val transferCommands: Set<String> = (
        F01HistoryMetric.entries.flatMap { metric ->
            listOf(metric.fragmentCommand, metric.completionCommand)
        }
        ).toSet() + F01BatchHistoryProtocol.commands

    val ackCommands: Set<String> = transferCommands + setOf(
        "1303"
    )
}
