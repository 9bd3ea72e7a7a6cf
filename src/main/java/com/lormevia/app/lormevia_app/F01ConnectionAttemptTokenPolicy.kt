package com.lormevia.app.lormevia_app

import kotlin.ranges.coerceAtLeast

internal object F01ConnectionAttemptTokenPolicy {
  // Tokens are strictly increasing and at least 1, even if the clock goes backwards.
  fun next(previous: Long, nowMs: Long): Long {
    // Previous 5 with now 3 gives 6; previous 0 with now 0 gives 1.
    return maxOf(previous + 1L, nowMs.coerceAtLeast(1L))
  }
}
