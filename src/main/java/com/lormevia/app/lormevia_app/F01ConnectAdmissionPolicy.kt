/*
 * Decides whether a connection attempt may go ahead, using two separate checks. evaluateLifecycle
 * looks at who started the attempt and at the lifecycle, target and recovery flags, while
 * evaluateTransport looks at cooldown, Bluetooth availability and connect permission. Each check
 * returns only the first rejection that matches. A rejection's fields give the reason string,
 * whether a failure is emitted, the trace reason, and whether the requested id is reported.
 */
package com.lormevia.app.lormevia_app

internal object F01ConnectAdmissionPolicy {
  enum class Rejection(
    val wireReason: String,
    val emitFailure: Boolean,
    val traceReason: String = wireReason,
    val reportRequestedId: Boolean = false
  ) {
    RECOVERY_BLOCKED("gatt_133_recovery_blocked", emitFailure = false),
    MANUAL_DISCONNECT_HOLD("manual_disconnect_hold", emitFailure = true),
    BACKGROUND_NOT_AUTHORIZED("background_not_authorized", emitFailure = true),
    /**
     * This is the only entry whose trace reason differs from its wire reason.
     */
    NON_PAIRED_TARGET("non_paired_target", emitFailure = true, traceReason = "non_paired_background", reportRequestedId = true),
    PAIRING_SCAN_MODE("pairing_scan_mode", emitFailure = true, reportRequestedId = true),
    OSCILLATION_COOLDOWN("oscillation_cooldown", emitFailure = true),
    BLUETOOTH_UNAVAILABLE("bluetooth_unavailable", emitFailure = true, reportRequestedId = true),
    CONNECT_PERMISSION_DENIED("bluetooth_connect_permission_denied", emitFailure = true, reportRequestedId = true),
    FOREGROUND_CONNECTION_ACTIVE("foreground_connection_active", emitFailure = false)
  }

  /**
   * foregroundConnectionActive is the only field with a default, false, so callers may leave it
   * out.
   */
  data class Input(
    val userInitiated: Boolean,
    val recoveryBlockedUntilUserAction: Boolean,
    val manualDisconnectHoldActive: Boolean,
    val lifecycleAuthorized: Boolean,
    val foregroundConnectionActive: Boolean = false,
    val targetAuthorized: Boolean,
    val recoveryTargetAuthorized: Boolean,
    val pairingScanMode: Boolean
  )

  sealed interface Decision {
    data class Allowed(val recoveryTargetAuthorized: Boolean) : Decision
    data class Rejected(val rejection: Rejection) : Decision
  }

  // Checks are ordered; the first matching rejection wins.
  fun evaluateLifecycle(input: Input): Decision =
    when {
      // For attempts the user did not start, this comes first, so a background attempt that is
      // also recovery-blocked reports FOREGROUND_CONNECTION_ACTIVE and emits no failure.
      !input.userInitiated && input.foregroundConnectionActive ->
        Decision.Rejected(Rejection.FOREGROUND_CONNECTION_ACTIVE)
      !input.userInitiated && input.recoveryBlockedUntilUserAction ->
        Decision.Rejected(Rejection.RECOVERY_BLOCKED)
      !input.userInitiated && input.manualDisconnectHoldActive ->
        Decision.Rejected(Rejection.MANUAL_DISCONNECT_HOLD)
      // This check applies to user-initiated attempts as well.
      !input.lifecycleAuthorized ->
        Decision.Rejected(Rejection.BACKGROUND_NOT_AUTHORIZED)
      // Either flag is enough: targetAuthorized false with recoveryTargetAuthorized true passes,
      // and Allowed then carries true.
      !input.targetAuthorized && !input.recoveryTargetAuthorized ->
        Decision.Rejected(Rejection.NON_PAIRED_TARGET)
      !input.userInitiated && input.pairingScanMode ->
        Decision.Rejected(Rejection.PAIRING_SCAN_MODE)
      else -> Decision.Allowed(recoveryTargetAuthorized = input.recoveryTargetAuthorized)
    }

  fun evaluateTransport(
    oscillationBlocked: Boolean,
    bluetoothAvailable: Boolean,
    connectPermissionGranted: Boolean
  ): Rejection? =
    when {
      // Cooldown outranks the other two, so a blocked attempt with Bluetooth off returns
      // OSCILLATION_COOLDOWN, and null means no rejection.
      oscillationBlocked -> Rejection.OSCILLATION_COOLDOWN
      !bluetoothAvailable -> Rejection.BLUETOOTH_UNAVAILABLE
      !connectPermissionGranted -> Rejection.CONNECT_PERMISSION_DENIED
      else -> null
    }
}
