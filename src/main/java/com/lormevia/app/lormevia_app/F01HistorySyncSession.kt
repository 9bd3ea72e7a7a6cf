/*
 * Holds one immutable Snapshot of the current history sync run and swaps it whole under the
 * monitor. begin opens a run with a new generation. claimUiFinish lets only the first caller
 * finish the UI. complete and abort return the run's last state and reset to idle. snapshot reads
 * the volatile field without locking.
 */
package com.lormevia.app.lormevia_app

internal class F01HistorySyncSession {
  @Volatile
  private var state = Snapshot(
    generation = 0L,
    mode = F01HistorySyncMode.IDLE,
    active = false,
    uiFinished = true,
    manualQuietFinishReady = false
  )

  fun snapshot(): Snapshot = state

  @Synchronized
  fun begin(mode: F01HistorySyncMode): Snapshot? {
    require(mode != F01HistorySyncMode.IDLE) { "history sync cannot begin in IDLE mode" }
    // Returns null instead of restarting while a run is active, so callers must call complete or
    // abort first.
    if (state.active) return null
    state = Snapshot(
      generation = state.generation + 1L,
      mode = mode,
      active = true,
      uiFinished = false,
      manualQuietFinishReady = false
    )
    return state
  }

  @Synchronized
  fun setManualQuietFinishReady(ready: Boolean): Snapshot {
    // Applies only to an active manual run; the current state is returned either way.
    if (state.active && state.mode.isManual0505) {
      state = state.copy(manualQuietFinishReady = ready)
    }
    return state
  }

  @Synchronized
  fun claimUiFinish(): Snapshot? {
    // Only the first claim in a run succeeds; later calls get null.
    if (!state.active || state.uiFinished) return null
    state = state.copy(uiFinished = true)
    return state
  }

  @Synchronized
  fun complete(): Snapshot? {
    if (!state.active) return null
    val completed = state
    // complete keeps the generation, so the next begin adds 1 to it.
    state = idle(completed.generation)
    return completed
  }

  @Synchronized
  fun abort(): Snapshot {
    val aborted = state
    // Aborting an active run at generation 3 leaves idle at 4, so the next begin uses 5; aborting
    // while already idle keeps the number.
    state = idle(aborted.generation + if (aborted.active) 1L else 0L)
    return aborted
  }

  data class Snapshot(
    val generation: Long,
    val mode: F01HistorySyncMode,
    val active: Boolean,
    val uiFinished: Boolean,
    val manualQuietFinishReady: Boolean
  )

  private companion object {
    fun idle(generation: Long): Snapshot {
      return Snapshot(
        generation = generation,
        mode = F01HistorySyncMode.IDLE,
        active = false,
        uiFinished = true,
        manualQuietFinishReady = false
      )
    }
  }
}
