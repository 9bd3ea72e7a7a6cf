/*
 * Records, per session number, whether battery and current-hour steps have been confirmed.
 * beginSession makes a session active and clears both flags. Every other call returns false, or
 * does nothing, unless it is given that positive active session.
 */
package com.lormevia.app.lormevia_app

internal class F01ConnectionTruthTracker {
  private var activeSession: Long = 0L
  private var batteryConfirmedSession: Long = 0L
  private var currentHourStepsConfirmedSession: Long = 0L

  @Synchronized
  fun beginSession(session: Long) {
    // Negative values become 0, and session 0 is always rejected. So after beginSession with 0 or
    // less, nothing can be confirmed.
    activeSession = session.coerceAtLeast(0L)
    batteryConfirmedSession = 0L
    currentHourStepsConfirmedSession = 0L
  }

  @Synchronized
  fun confirmBattery(session: Long): Boolean {
    if (session <= 0L || session != activeSession) return false
    batteryConfirmedSession = session
    return true
  }

  @Synchronized
  fun invalidateBattery(session: Long): Boolean {
    if (session <= 0L || session != activeSession) return false
    batteryConfirmedSession = 0L
    return true
  }

  @Synchronized
  fun confirmCurrentHourSteps(session: Long): Boolean {
    if (session <= 0L || session != activeSession) return false
    currentHourStepsConfirmedSession = session
    return true
  }

  @Synchronized
  fun isBatteryConfirmed(session: Long): Boolean =
    session > 0L && session == activeSession && batteryConfirmedSession == session

  @Synchronized
  fun isCurrentHourStepsConfirmed(session: Long): Boolean =
    session > 0L && session == activeSession && currentHourStepsConfirmedSession == session
}
