/*
 * Maps each failed receipt to its metric under the instance lock: recording a receipt again
 * overwrites its metric, resolve reports whether it was present, and pendingCount counts receipts
 * per metric.
 */
package com.lormevia.app.lormevia_app

/** Guarded in-memory failure index keyed by receipt id. */
class F01HistoryInboxFailureTracker {
    private val failuresByReceipt = mutableMapOf<String, String>()

    @Synchronized
    fun record(receiptId: String, metric: String) {
        failuresByReceipt[receiptId] = metric
    }

    @Synchronized
    fun resolve(receiptId: String): Boolean = failuresByReceipt.remove(receiptId) != null

    @Synchronized
    fun pendingCount(metric: String): Int =
        failuresByReceipt.values.count { it == metric }
}
