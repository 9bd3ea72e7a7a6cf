/*
 * Keeps the progress percentage shown for history sync and a short settle window after it
 * finishes, replacing both under a private lock.
 */
package com.lormevia.app.lormevia_app

internal class F01HistorySyncUiState {
  data class Snapshot(
    val progress: Int = 0,
    val settleUntilMs: Long = 0L
  )

  private val lock = Any()
  private var state = Snapshot()

  fun snapshot(): Snapshot = synchronized(lock) { state }

  fun reset() {
    synchronized(lock) {
      state = Snapshot()
    }
  }

  fun recordProgress(progress: Int, force: Boolean): Int? {
    return synchronized(lock) {
      val clamped = progress.coerceIn(0, 100)
      // Unless forced, progress only rises: recording 40 after 60 returns null and keeps 60;
      // otherwise the clamped value is stored and returned.
      if (!force && clamped <= state.progress) return@synchronized null
      state = state.copy(progress = clamped)
      clamped
    }
  }

  fun finish(nowMs: Long, keepSettled: Boolean) {
    synchronized(lock) {
      state = Snapshot(
        progress = 100,
        settleUntilMs = if (keepSettled) nowMs + SETTLE_WINDOW_MS else 0L
      )
    }
  }

  fun clearSettledWindowIfExpired(expectedUntilMs: Long, nowMs: Long): Boolean {
    synchronized(lock) {
      if (expectedUntilMs <= 0L) return false
      // Clears the window only if it is the one the caller saw and only once that time has passed,
      // so a newer finish's window survives a stale check.
      if (state.settleUntilMs != expectedUntilMs) return false
      if (nowMs < expectedUntilMs) return false
      state = state.copy(settleUntilMs = 0L)
      return true
    }
  }

  private companion object {
    const val SETTLE_WINDOW_MS = 3_000L
  }
}
