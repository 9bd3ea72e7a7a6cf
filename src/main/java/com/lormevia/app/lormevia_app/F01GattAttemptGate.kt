package com.lormevia.app.lormevia_app

internal object F01GattAttemptGate {
    enum class Decision {
        START,
        REJECT_DUPLICATE,
    }

    /**
     * A positive token starts only when no GATT is active. Anything else is rejected as a
     * duplicate.
     */
    fun decidePlatformConnect(
        attemptToken: Long,
        activeGattAttemptToken: Long,
        hasActiveGatt: Boolean,
    ): Decision {
        if (attemptToken <= 0L) return Decision.REJECT_DUPLICATE
        if (!hasActiveGatt) return Decision.START
        return Decision.REJECT_DUPLICATE
    }
}
