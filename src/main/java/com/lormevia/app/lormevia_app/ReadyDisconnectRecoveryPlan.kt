package com.lormevia.app.lormevia_app

/**
 * readyRecovery may be null while the four flags still carry their own decision.
 */
internal data class ReadyDisconnectRecoveryPlan(
    val readyRecovery: ReadyDisconnectRecoveryState?,
    val oscillationRecoveryDue: Boolean,
    val shouldBackoffOscillation: Boolean,
    val shouldDeferBackground: Boolean,
    val shouldNotifyForeground: Boolean,
)
