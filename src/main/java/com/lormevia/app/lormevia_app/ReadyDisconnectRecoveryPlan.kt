package com.lormevia.app.lormevia_app

/**
 * recoveryState may be null while the four flags still carry their own decision.
 */
internal data class ReadyDisconnectRecoveryPlan(
    val recoveryState: ReadyDisconnectRecoveryState?,
    val oscillationDetected: Boolean,
    val oscillatingAfterRecovery: Boolean,
    val applyBackgroundCooldown: Boolean,
    val foregroundEscalation: Boolean,
)
