/*
 * Routes history flash commands for five metrics to environment callbacks and acknowledges them.
 * handle returns false for any command that is neither a fragment nor a completion command of
 * those metrics. A completion is acknowledged through a queued write, and onCompletionConfirmed
 * runs only from that write's confirmation callback. Fragments with real data are reported first
 * and then acknowledged. Empty fragments are reported but get no acknowledgement.
 */
package com.lormevia.app.lormevia_app

internal class F01FlashHistoryHandler(
    private val environment: Environment
) {
    interface Environment {
        fun trace(message: String)
        fun sendFragmentAck(command: String): Boolean
        fun enqueueCompletionAck(
            metric: F01HistoryMetric,
            command: String,
            onWriteConfirmed: () -> Unit
        ): Boolean
        fun onFragmentAccepted(metric: F01HistoryMetric, command: String)
        fun onNonEmptyFragment(metric: F01HistoryMetric, command: String, payload: String)
        fun onNoData(metric: F01HistoryMetric, command: String, payload: String)
        fun onCompletionConfirmed(metric: F01HistoryMetric, command: String)
    }

    fun handle(command: String, payload: String): Boolean {
        // setOf keeps insertion order, so the first listed metric whose fragment or completion
        // command matches wins.
        val metric = SUPPORTED_METRICS.firstOrNull {
            command == it.fragmentCommand || command == it.completionCommand
        } ?: return false
        // The completion check comes first, so a command equal to both of a metric's commands is
        // treated as a completion.
        if (command == metric.completionCommand) {
            val queued = environment.enqueueCompletionAck(metric, command) {
                environment.onCompletionConfirmed(metric, command)
            }
            environment.trace(
                "history_flash_completion metric=${metric.wireName} " +
                    "cmd=$command ackQueued=$queued flash_cleared=false"
            )
        } else if (payload.trim().isEmpty() || payload.trim() == "0"){
            environment.onNoData(metric, command, payload)
            environment.trace(
                "history_flash_empty metric=${metric.wireName} cmd=$command " +
                    "action=continue_without_ack"
            )
        } else {
            environment.onNonEmptyFragment(metric, command, payload)
            environment.onFragmentAccepted(metric, command)
            // The ack is sent only after both data callbacks have run, and its result is only
            // traced, not returned.
            val queued = environment.sendFragmentAck(command)
            environment.trace(
                "history_flash_fragment metric=${metric.wireName} cmd=$command ackQueued=$queued"
            )
        }
        return true
    }

    private companion object {
        val SUPPORTED_METRICS = setOf(
            F01HistoryMetric.HEART_RATE,
            F01HistoryMetric.SPO2,
            F01HistoryMetric.BLOOD_PRESSURE,
            F01HistoryMetric.TEMPERATURE,
            F01HistoryMetric.STRESS
        )
    }
}
