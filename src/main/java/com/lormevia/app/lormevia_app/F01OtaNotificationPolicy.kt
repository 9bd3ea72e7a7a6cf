package com.lormevia.app.lormevia_app

/**
 * Decides when to publish OTA progress notifications.
 *
 * A state change is always posted; progress within the same state is posted
 * only after a minimum progress delta and a minimum interval.
 */
object F01OtaNotificationPolicy {
  const val MIN_PROGRESS_DELTA = 3
  const val MIN_INTERVAL_MS = 2_000L

  /**
   * States not listed, such as "available" or "success", are never posted.
   */
  fun isProgressState(state: String): Boolean =
    state in
      setOf(
        "started",
        "downloading",
        "entering",
        "preparing",
        "ready",
        "writing",
        "ack",
        "finishing",
      )

  fun shouldPostProgressNotification(
    state: String,
    progress: Int,
    lastState: String,
    lastProgress: Int,
    nowMs: Long,
    lastPostedAtMs: Long,
  ): Boolean {
    if (!isProgressState(state)) {
      return false
    }
    // A state change posts regardless of progress delta or interval.
    if (state != lastState) {
      return true
    }
    // Same-state progress needs both limits: 38 to 41 posts only after 2000 ms; falling or
    // negative progress never posts.
    if (
      progress < 0 ||
      progress - lastProgress < MIN_PROGRESS_DELTA ||
      nowMs - lastPostedAtMs < MIN_INTERVAL_MS
    ) {
      return false
    }
    return true
  }
}
