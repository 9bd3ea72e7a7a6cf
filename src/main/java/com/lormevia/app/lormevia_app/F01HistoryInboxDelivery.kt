/*
 * Carries one journaled command's receipt, metric, payload and captured events; commitForAck
 * builds them with replayed set to false.
 */
package com.lormevia.app.lormevia_app

data class F01HistoryInboxDelivery(
    val receiptId: String,
    val command: String,
    val metric: String,
    val rawPayload: String,
    val events: List<Map<String, Any?>>,
    val replayed: Boolean,
)
