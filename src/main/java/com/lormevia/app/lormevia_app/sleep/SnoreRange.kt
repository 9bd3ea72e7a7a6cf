package com.lormevia.app.lormevia_app.sleep

/** A snoring time range with its [feedback] label, "suspected" by default. */
data class SnoreRange(
    val id: String,
    var start: Long,
    var end: Long,
    var feedback: String = "suspected",
)
