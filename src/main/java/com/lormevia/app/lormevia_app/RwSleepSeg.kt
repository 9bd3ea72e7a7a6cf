/*
 * One sleep stage label with the start and end of its span.
 */
package com.lormevia.app.lormevia_app

data class RwSleepSeg(
    val stage: String,
    val startSec: Long,
    val endSec: Long
)
