/*
 * Numeric reading with a timestamp in seconds; value may be any Number type.
 */
package com.lormevia.app.lormevia_app.sr09

data class Sr09ScalarSample(
    val timestampSec: Long,
    val value: Number,
)
