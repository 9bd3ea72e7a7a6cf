package com.lormevia.app.lormevia_app.sleep

/** A gap in the sound record, with the reason for it. */
data class SoundGap(var start: Long, var end: Long, val reason: String)
