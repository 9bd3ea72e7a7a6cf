/*
 * One night's list of sleep segments, two timestamps and a score.
 */
package com.lormevia.app.lormevia_app

data class RwSleepNight(
    val nightSec: Long,
    val recordedAtSec: Long,
    val segments: List<RwSleepSeg>,
    val score: Int
)
