/*
 * Pairs a send-now flag with a delay given in milliseconds.
 */
package com.lormevia.app.lormevia_app

data class SleepQueryPlan(
    val shouldSendNow: Boolean,
    val delayMs: Long
)
