package com.lormevia.app.lormevia_app

/**
 * One 1300/1303 steps frame: the hour it covers, its 6-digit sequence, when it arrived and which
 * command carried it.
 */
data class F01StepsHourEvidence(
    val hourStartSec: Long,
    val sequence: Int,
    val receivedAtMs: Long,
    val command: String,
)
