/*
 * Carries a failure streak and two oscillation reset decisions for recovery.
 */
package com.lormevia.app.lormevia_app

internal data class ReadyDisconnectRecoveryState(
    val failureStreak: Int,
    val shouldResetOscillation: Boolean,
    val shouldClearOscillationLedger: Boolean,
)
