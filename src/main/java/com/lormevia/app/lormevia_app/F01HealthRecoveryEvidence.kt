/*
 * Keeps a bounded log of recovery evidence lines that can be rebuilt from, and written back to,
 * one newline-joined string. restore replaces the log from persisted text. record appends under
 * the same lock and hands the whole joined log to the persist callback. snapshot returns a copy of
 * the lines, and captures is a static filter on message prefixes.
 */
package com.lormevia.app.lormevia_app

import java.util.ArrayDeque

class F01HealthRecoveryEvidence(private val capacity: Int = 160) {
    private val entries = ArrayDeque<String>()

    @Synchronized
    fun restore(serialized: String) {
        entries.clear()
        serialized.lineSequence()
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(capacity)
            .forEach { entries.addLast(it) }
    }

    fun record(entry: String, persist: (String) -> Unit = {}) {
        synchronized(this) {
            // CR and LF become spaces so each entry stays one line when restore splits the joined
            // text, and the text is cut to 4096 chars.
            entries.addLast(entry.replace('\n', ' ').replace('\r', ' ').take(4096))
            // Cap steps_1303 entries at a quarter of the capacity, dropping the oldest ones first.
            val stepLimit = (capacity / 4).coerceAtLeast(1)
            while (entries.count { it.contains("steps_1303") } > stepLimit) {
                val iterator = entries.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().contains("steps_1303")) {
                        iterator.remove()
                        break
                    }
                }
            }
            // The general cap runs after the steps trim, so steps_1303 lines removed above count
            // toward freeing room.
            while (entries.size > capacity) entries.removeFirst()
            persist(entries.joinToString("\n"))
        }
    }

    @Synchronized
    fun snapshot(): List<String> = entries.toList()

    companion object {
        fun captures(message: String): Boolean =
            ((message.startsWith("sleep_") && !message.startsWith("sleep_get_history_return") &&
                !message.startsWith("sleep_raw_diag")) ||
                message.startsWith("f01_recovery_") ||
                message.startsWith("steps_1303") ||
                message.startsWith("0502_cycle_finish") ||
                message.startsWith("today_data_session_check") ||
                ((message.startsWith("gatt_write_dispatch") || message.startsWith("gatt_write_complete")) &&
                    (message.contains("command=0403") || message.contains("command=0405"))) ||
                message.startsWith("tx cmd=0403 ") || message.startsWith("tx cmd=0405 "))
    }
}
