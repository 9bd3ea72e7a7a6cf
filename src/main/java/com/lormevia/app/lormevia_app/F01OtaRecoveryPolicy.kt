package com.lormevia.app.lormevia_app

object F01OtaRecoveryPolicy {
  data class RecoveryRequest(
    val reason: String,
  )

  /**
   * Returns a recovery request when recovery is scheduled or acknowledgements
   * were deferred; the reason is suffixed with what was deferred.
   */
  fun recoveryRequest(
    exitReason: String,
    scheduleRecovery: Boolean,
    deferredAcknowledgements: Int,
    deferredCommands: Int,
  ): RecoveryRequest? {
    /**
     * Deferred commands alone never produce a request.
     */
    if (!scheduleRecovery && deferredAcknowledgements <= 0) {
      return null
    }
    val reason =
      when {
        // Deferred acks win the suffix; "timeout" with 1 ack and 2 commands gives
        // "timeout_deferred_ack".
        deferredAcknowledgements > 0 -> "${exitReason}_deferred_ack"
        deferredCommands > 0 -> "${exitReason}_deferred_cmd"
        else -> exitReason
      }
    return RecoveryRequest(reason = reason)
  }
}
