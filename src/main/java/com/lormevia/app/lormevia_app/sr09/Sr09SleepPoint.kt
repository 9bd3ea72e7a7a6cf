/*
 * One sleep quality reading, timestamped in seconds.
 */
package com.lormevia.app.lormevia_app.sr09

data class Sr09SleepPoint(
    val timestampSec: Long,
    val quality: Int,
)
