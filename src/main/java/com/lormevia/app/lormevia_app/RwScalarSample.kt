/*
 * Pairs a timestamp, held as a Long, with one numeric value.
 */
package com.lormevia.app.lormevia_app

data class RwScalarSample(
    val tsSec: Long,
    val value: Number
)
