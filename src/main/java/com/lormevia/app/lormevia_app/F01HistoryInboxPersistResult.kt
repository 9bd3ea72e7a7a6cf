/*
 * Holds whether persisting succeeded, the attempt count, and an optional failure reason.
 */
package com.lormevia.app.lormevia_app

data class F01HistoryInboxPersistResult(
    val persisted: Boolean,
    val attempts: Int,
    val failureReason: String? = null
)
