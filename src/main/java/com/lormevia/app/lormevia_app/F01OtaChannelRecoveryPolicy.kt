/*
 * Picks the next step for restoring the OTA channel from reconnect flags, connection state and the
 * last discovery time; in nextAction the first matching branch wins.
 */
package com.lormevia.app.lormevia_app

object F01OtaChannelRecoveryPolicy {
  const val DISCOVER_THROTTLE_MS = 350L
  const val THROTTLE_WAIT_MS = 120L

  enum class Action {
    MODE_SWITCH_RECONNECT,
    MISSING_GATT_RECONNECT,
    REDISCOVER_SERVICES,
    WAIT_FOR_DISCOVERY_THROTTLE,
  }

  fun nextAction(
    reconnectAlreadyRequested: Boolean,
    otaModeReconnectIssued: Boolean,
    connectReady: Boolean,
    hasConnectedId: Boolean,
    hasGatt: Boolean,
    nowMs: Long,
    lastDiscoverAtMs: Long,
  ): Action =
    when {
      !reconnectAlreadyRequested && !otaModeReconnectIssued -> Action.MODE_SWITCH_RECONNECT
      !reconnectAlreadyRequested && (!connectReady || !hasConnectedId || !hasGatt) -> Action.MISSING_GATT_RECONNECT
      // Example: nowMs 1000 and lastDiscoverAtMs 800 differ by 200, below 350, so the caller waits
      // instead of rediscovering.
      nowMs - lastDiscoverAtMs < DISCOVER_THROTTLE_MS -> Action.WAIT_FOR_DISCOVERY_THROTTLE
      else -> Action.REDISCOVER_SERVICES
    }
}
