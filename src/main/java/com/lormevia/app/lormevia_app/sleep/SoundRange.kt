package com.lormevia.app.lormevia_app.sleep

/** A time range in epoch milliseconds, such as a stretch of valid recording. */
data class SoundRange(var start: Long, var end: Long)
