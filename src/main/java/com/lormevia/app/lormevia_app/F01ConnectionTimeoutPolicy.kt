/*
 * Turns a deadline that fires during connection setup into an action, based on one Input snapshot.
 * stageTimeout handles per-stage deadlines, hardTimeout handles the overall deadline and
 * autoConnectTimeout handles the auto-connect window. Stages are compared as plain strings.
 */
package com.lormevia.app.lormevia_app

/**
 * Classifies connection-operation deadlines. A stage deadline only acts when
 * the current stage still matches the stage it was scheduled for.
 */
object F01ConnectionTimeoutPolicy {
  enum class StageAction {
    IGNORE,
    REPAIR_NOTIFY,
    FAIL,
  }

  enum class AutoConnectAction {
    IGNORE,
    EXPIRE_AND_RECONNECT,
  }

  data class Input(
    val tokenMatches: Boolean,
    val ready: Boolean,
    val hasConnectingDevice: Boolean,
    val currentStage: String,
    val servicesReadyForUi: Boolean,
    val descriptorWriteInFlight: Boolean,
    /** A connection handover is still pending. */
    val handoverPending: Boolean = false,
  )

  fun stageTimeout(input: Input, scheduledStage: String): StageAction {
    if (!isActive(input) || input.currentStage != scheduledStage) return StageAction.IGNORE
    // A pending handover suspends only the connecting-stage deadline.
    if (scheduledStage == "connecting" && input.handoverPending) return StageAction.IGNORE
    return if (scheduledStage == "subscribing" && input.servicesReadyForUi) {
      StageAction.REPAIR_NOTIFY
    } else {
      StageAction.FAIL
    }
  }

  fun hardTimeout(input: Input): StageAction {
    if (!isActive(input)) return StageAction.IGNORE
    if (input.currentStage == "connecting" && input.handoverPending) return StageAction.IGNORE
    // The hard deadline never fails discovery, under either stage spelling. A subscribing stage is
    // repaired rather than failed only when services are ready for the UI and no descriptor write
    // is in flight.
    if (input.currentStage == "discovering" || input.currentStage == "discover") return StageAction.IGNORE
    return if (input.currentStage == "subscribing" &&
      input.servicesReadyForUi &&
      !input.descriptorWriteInFlight
    ) {
      StageAction.REPAIR_NOTIFY
    } else {
      StageAction.FAIL
    }
  }

  fun autoConnectTimeout(input: Input): AutoConnectAction =
    if (isActive(input)) AutoConnectAction.EXPIRE_AND_RECONNECT else AutoConnectAction.IGNORE

  /**
   * A deadline is acted on only while its token matches, the connection is not ready and a device
   * is still connecting. Otherwise it is treated as stale and ignored.
   */
  private fun isActive(input: Input): Boolean =
    input.tokenMatches && !input.ready && input.hasConnectingDevice
}
