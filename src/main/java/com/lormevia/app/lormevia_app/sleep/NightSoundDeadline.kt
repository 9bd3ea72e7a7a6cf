/*
 * Caps capture at twelve hours, uses the full cap when no end is given (zero or less), and turns
 * an end before the start into 1 ms.
 */
package com.lormevia.app.lormevia_app.sleep

import kotlin.ranges.coerceIn

internal object NightSoundDeadline {
  const val MAX_MS = 12 * 60 * 60_000L

  fun duration(startedAt: Long, requestedEnd: Long): Long =
    if (requestedEnd <= 0) MAX_MS else (requestedEnd - startedAt).coerceIn(1, MAX_MS)
}
