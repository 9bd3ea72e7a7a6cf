package com.lormevia.app.lormevia_app

/**
 * F01 OTA data-ack and write-callback semantics.
 *
 * Acks that arrive while no latch is waiting are counted as early arrivals,
 * bounded by [MAX_PENDING_DATA_ACKS].
 */
object F01OtaAcknowledgementPolicy {
  const val MAX_PENDING_DATA_ACKS = 4

  data class PreparedDataAck(
    val consumeImmediately: Boolean,
    val remainingPendingAckCount: Int,
  )

  data class DataAckArrival(
    val signalActiveLatch: Boolean,
    val pendingAckCount: Int,
  )

  fun prepareDataAck(pendingAckCount: Int): PreparedDataAck {
    /**
     * Negative counts are treated as zero.
     */
    val available = pendingAckCount.coerceAtLeast(0)
    return PreparedDataAck(
      consumeImmediately = available > 0,
      remainingPendingAckCount = (available - 1).coerceAtLeast(0),
    )
  }

  fun onDataAck(
    activeLatchAwaiting: Boolean,
    pendingAckCount: Int,
  ): DataAckArrival {
    // A waiting latch takes the ack and leaves the early count unchanged.
    if (activeLatchAwaiting) {
      return DataAckArrival(
        signalActiveLatch = true,
        pendingAckCount = pendingAckCount.coerceAtLeast(0),
      )
    }
    // Early acks beyond 4 are dropped; a count of 4 stays 4.
    val bounded = (pendingAckCount.coerceAtLeast(0) + 1).coerceAtMost(MAX_PENDING_DATA_ACKS)
    return DataAckArrival(signalActiveLatch = false, pendingAckCount = bounded)
  }

  /**
   * A write is accepted on a successful callback, or without any callback when
   * that is allowed. A failed callback is never accepted.
   */
  fun isWriteAccepted(
    callbackReceived: Boolean,
    callbackSucceeded: Boolean,
    allowMissingCallback: Boolean,
  ): Boolean = callbackReceived && callbackSucceeded || !callbackReceived && allowMissingCallback
}
