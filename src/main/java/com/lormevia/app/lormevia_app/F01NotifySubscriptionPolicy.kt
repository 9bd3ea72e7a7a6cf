package com.lormevia.app.lormevia_app

/**
 * Maintains an explicit subscription lifecycle for F01's two DC channels.
 */
object F01NotifySubscriptionPolicy {
  enum class Channel { DC01, DC02 }

  enum class CccMode { NOTIFICATION, INDICATION }

  enum class CallbackAction {
    ACCEPT,
    IGNORE_NOT_CCC,
    IGNORE_NO_WRITE_IN_FLIGHT,
    IGNORE_UNEXPECTED_CHANNEL,
  }

  enum class RetryExhaustionAction {
    NOT_EXHAUSTED,
    FAIL_CONNECTION,
    IGNORE_ALREADY_READY,
  }

  const val MAX_RETRIES = 3
  const val DESCRIPTOR_CALLBACK_TIMEOUT_MS = 4_000L

  fun retryDelayMs(
    channel: Channel,
    attempt: Int,
  ): Long {
    // DC02 attempt 2 waits 260 + 2 × 120 = 500 ms; attempts below 1 count as 1.
    val jitterByChannel = if (channel == Channel.DC01) 220L else 260L
    return jitterByChannel + attempt.coerceAtLeast(1) * 120L
  }

  fun nextMissingChannel(
    dc01Subscribed: Boolean,
    dc02Subscribed: Boolean,
  ): Channel? {
    return when {
      // DC01 is always subscribed before DC02 is attempted.
      !dc01Subscribed -> Channel.DC01
      !dc02Subscribed -> Channel.DC02
      else -> null
    }
  }

  /**
   * Deterministic selection of the descriptor value for DC02. When both
   * properties are exposed, Notification is preferred.
   */
  fun dc02CccMode(
    supportsNotify: Boolean,
    supportsIndicate: Boolean,
  ): CccMode {
    return when {
      // If neither property is exposed, Notification is still chosen.
      supportsIndicate && !supportsNotify -> CccMode.INDICATION
      else -> CccMode.NOTIFICATION
    }
  }

  /**
   * Only a CCC descriptor write acknowledgement for the channel whose write is
   * in flight may advance subscription.
   */
  fun descriptorCallbackAction(
    isCccDescriptor: Boolean,
    inFlightChannel: Channel?,
    callbackChannel: Channel?,
  ): CallbackAction {
    // Check order decides which ignore reason is reported when several apply.
    if (!isCccDescriptor) return CallbackAction.IGNORE_NOT_CCC
    if (inFlightChannel == null) return CallbackAction.IGNORE_NO_WRITE_IN_FLIGHT
    if (callbackChannel != inFlightChannel) return CallbackAction.IGNORE_UNEXPECTED_CHANNEL
    return CallbackAction.ACCEPT
  }

  /**
   * Decides how to handle the case where all immediate descriptor retries are
   * exhausted. Only a connection that is not yet ready may be failed.
   */
  fun retryExhaustionAction(
    retryCount: Int,
    connectReady: Boolean,
  ): RetryExhaustionAction =
    when {
      // Fewer than 3 retries is never exhausted; a ready connection is never failed.
      retryCount < MAX_RETRIES -> RetryExhaustionAction.NOT_EXHAUSTED
      connectReady -> RetryExhaustionAction.IGNORE_ALREADY_READY
      else -> RetryExhaustionAction.FAIL_CONNECTION
    }
}
