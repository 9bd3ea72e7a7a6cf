/*
 * Names the kind of history sync that is running and maps each kind to flag checks and an event
 * label.
 */
package com.lormevia.app.lormevia_app

internal enum class F01HistorySyncMode {
  IDLE,
  AUTOMATIC_0502,
  LIGHT_0502,
  MANUAL_0505;

  /**
   * LIGHT_0502 also counts as automatic, so checks on isAutomatic0502 treat both modes alike.
   */
  val isAutomatic0502: Boolean
    get() = this == AUTOMATIC_0502 || this == LIGHT_0502

  val isManual0505: Boolean
    get() = this == MANUAL_0505

  val isLight0502: Boolean
    get() = this == LIGHT_0502

  val eventMode: String
    get() = when (this) {
      MANUAL_0505 -> "manual_0505"
      LIGHT_0502 -> "light_0502"
      else -> "history"
    }

  companion object {
    fun for0502Origin(origin: F01Command0502Origin): F01HistorySyncMode {
      return when (origin) {
        // Cold start and foreground resume get the light mode; every other origin gets the full
        // automatic mode.
        F01Command0502Origin.COLD_START,
        F01Command0502Origin.FOREGROUND_RESUME -> LIGHT_0502
        else -> AUTOMATIC_0502
      }
    }
  }
}
