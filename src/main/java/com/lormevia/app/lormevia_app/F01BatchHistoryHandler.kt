/*
 * Drives one batched F01 history command through decode, per-record validation, projection,
 * persistence and acknowledgement, stopping at the first failing step and turning it into a
 * rejection reason. Each call reports either accepted or rejected. A rejected batch is
 * acknowledged again with retain set, unless the acknowledgement itself was the step that failed.
 */
package com.lormevia.app.lormevia_app

/**
 * Owns the common ordering invariant for F01 batched history: validate before
 * projection, persist before acknowledging, and retain on failure.
 */
class F01BatchHistoryHandler(private val environment: Environment) {
    interface Environment {
        fun validate(metric: F01HistoryMetric, record: String): Boolean
        fun project(metric: F01HistoryMetric, command: String, records: List<String>): Boolean
        fun persist(metric: F01HistoryMetric): Boolean
        fun acknowledge(command: String, retain: Boolean): Boolean
        fun accepted(metric: F01HistoryMetric, command: String, recordCount: Int)
        fun rejected(metric: F01HistoryMetric, command: String, reason: String)
    }

    fun handle(command: String, payload: String, lengthField: String) {
        // Commands with no format of their own, including 1905, fall back to STRESS, which is the
        // layout decode also uses for 1905.
        val metric = F01BatchHistoryProtocol.format(command)?.metric ?: F01HistoryMetric.STRESS
        val batch = F01BatchHistoryProtocol.decode(command, payload, lengthField)
        // Exceptions thrown by the environment inside the steps become a reason such as
        // exception_IllegalStateException, so a throwing callback still ends in a rejection.
        val reason = try {
            run {
                if (batch == null) {
                    return@run "invalid_envelope_or_record_length"
                }
                // any stops at the first record that fails validation, so later records in the
                // batch are not checked.
                if (batch.records.any { !environment.validate(metric, it) }) {
                    return@run "invalid_record"
                }
                if (!environment.project(metric, command, batch.records)) {
                    return@run "projection_failed"
                }
                if (!environment.persist(metric)) {
                    return@run "cache_persist_failed"
                }
                if (!environment.acknowledge(command, false)) {
                    return@run "inbox_or_ack_failed"
                }
                null
            }
        } catch (e: Exception) {
            "exception_${e.javaClass.simpleName}"
        }
        if (reason == null) {
            // reason is null only after every step has run, and that requires a decoded batch, so
            // the non-null assertion holds.
            environment.accepted(metric, command, batch!!.records.size)
        } else {
            environment.rejected(metric, command, reason)
            if (reason != "inbox_or_ack_failed") environment.acknowledge(command, true)
        }
    }
}
