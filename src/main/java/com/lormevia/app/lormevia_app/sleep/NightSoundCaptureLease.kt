/*
 * Describes one night-sound capture session by its wall-clock start, its elapsed-clock window, its
 * boot count and its process token. It checks whether capture may continue for an owner, boot and
 * elapsed reading, and maps elapsed readings to wall-clock times.
 */
package com.lormevia.app.lormevia_app.sleep

import kotlin.ranges.coerceIn

internal data class NightSoundCaptureLease(
  val sessionId: String,
  val ownerHash: String,
  val startedAt: Long,
  val startedElapsed: Long,
  val endElapsed: Long,
  val bootCount: Int,
  val processToken: String,
  val processId: Int,
  val wanted: Boolean = true,
) {
  val duration get() = endElapsed - startedElapsed
  val plannedEndAt get() = startedAt + duration

  fun canContinue(boundOwnerHash: String, currentBoot: Int, elapsed: Long, currentProcess: String): Boolean {
    // When both boot counts are non-negative they decide the match; otherwise the process tokens
    // must be equal.
    val sameProcess = if (bootCount >= 0 && currentBoot >= 0) bootCount == currentBoot else processToken == currentProcess
    return wanted &&
      sessionId.isNotBlank() &&
      startedAt > 0 &&
      startedElapsed >= 0 &&
      processToken.isNotBlank() &&
      ownerHash.isNotBlank() &&
      ownerHash == boundOwnerHash &&
      duration in 1..NightSoundDeadline.MAX_MS &&
      elapsed in startedElapsed until endElapsed &&
      sameProcess
  }

  /**
   * Clamps into the window: 500 ms past start with a 300 ms duration gives startedAt + 300.
   */
  fun timeAt(elapsed: Long) = startedAt + (elapsed - startedElapsed).coerceIn(0, duration)
}
