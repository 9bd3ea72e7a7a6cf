/*
 * Keeps the current connection state as an immutable snapshot. A synchronized transition replaces
 * it and logs each change. The field is volatile, so readers get the latest snapshot without
 * locking.
 */
package com.lormevia.app.lormevia_app

class F01ConnectionStateMachine(private val log: (String) -> Unit) {
  enum class State {
    IDLE,
    SCANNING,
    CONNECTING,
    DISCOVERING,
    SUBSCRIBING,
    READY,
    DISCONNECTING,
    BACKOFF,
    FAILED,
  }

  @Volatile
  private var snapshot: Snapshot = Snapshot()

  fun snapshot(): Snapshot = snapshot

  @Synchronized
  fun transition(
    next: State,
    deviceId: String = snapshot.deviceId,
    reason: String = "",
  ): Snapshot {
    val previous = snapshot
    // An exact repeat, compared after trimming, returns the old snapshot, so its timestamp stays
    // the same and nothing is logged.
    if (previous.state == next && previous.deviceId == deviceId.trim() && previous.reason == reason.trim()) {
      return previous
    }
    val now = System.currentTimeMillis()
    // Only entering CONNECTING from another state raises the attempt count. For example, IDLE to
    // CONNECTING takes 0 to 1, and CONNECTING again with a new reason keeps 1. reset keeps the
    // count.
    val attempt = if (next == State.CONNECTING && previous.state != State.CONNECTING) {
      previous.attempt + 1L
    } else {
      previous.attempt
    }
    val current = Snapshot(
      state = next,
      deviceId = deviceId.trim(),
      attempt = attempt,
      changedAtMs = now,
      reason = reason.trim(),
    )
    snapshot = current
    log("state_machine ${previous.state}->${current.state} id=${current.deviceId} attempt=${current.attempt} reason=${current.reason}")
    return current
  }

  fun reset(reason: String = "reset"): Snapshot = transition(
    next = State.IDLE,
    deviceId = "",
    reason = reason,
  )

  data class Snapshot(
    val state: State = State.IDLE,
    val deviceId: String = "",
    val attempt: Long = 0L,
    val changedAtMs: Long = 0L,
    val reason: String = "",
  )
}
