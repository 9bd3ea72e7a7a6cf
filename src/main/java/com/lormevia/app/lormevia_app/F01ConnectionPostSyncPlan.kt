/*
 * Carries three delays, in milliseconds, as one immutable value.
 */
package com.lormevia.app.lormevia_app

internal data class F01ConnectionPostSyncPlan(
    val battery0506DelayMs: Long,
    val clock0503DelayMs: Long,
    val initial0502DelayMs: Long,
)
