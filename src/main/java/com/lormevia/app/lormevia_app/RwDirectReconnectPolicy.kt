/*
 * Stateless rules for direct BLE reconnection. They cover when to reconnect fast, how to read GATT
 * and SDK connection flags, and when a verified stored identity may skip scanning. Constants cap
 * direct attempts per transaction and set the short timing windows.
 */
package com.lormevia.app.lormevia_app

internal object RwDirectReconnectPolicy {
    const val MAX_VERIFIED_DIRECT_ATTEMPTS_PER_TRANSACTION = 1
    const val DISCONNECT_SETTLE_MS = 350L
    const val SHORT_DIRECT_HANDSHAKE_TIMEOUT_MS = 1_800L
    const val FAKE_SUCCESS_WINDOW_MS = 500L

    fun shouldScheduleFastReconnect(
        reason: String,
        protocolReadyBeforeDrop: Boolean,
        handshakeFailure: Boolean
    ): Boolean {
        val normalizedReason = reason.trim()
        // A foreground-resume reason or any watchdog reason schedules a fast reconnect even after
        // a handshake failure.
        if (normalizedReason.startsWith("foreground_resume_") ||
            normalizedReason.contains("watchdog")
        ) {
            return true
        }
        if (handshakeFailure) {
            return false
        }
        // The match is exact and case-sensitive after trimming, and also requires that the
        // protocol was ready before the drop.
        return normalizedReason == "connection_failed" && protocolReadyBeforeDrop
    }

    fun isGattHalfOpen(
        systemGattConnected: Boolean?,
        sdkConnected: Boolean?
    ): Boolean {
        // A null SDK flag counts as not connected, while a null GATT flag never counts as
        // half-open.
        return systemGattConnected == true && sdkConnected != true
    }

    fun isStableDisconnectConfirmed(
        firstGattConnected: Boolean?,
        firstSdkConnected: Boolean?,
        secondGattConnected: Boolean?,
        secondSdkConnected: Boolean?
    ): Boolean {
        // Two consecutive false GATT readings confirm the disconnect, whatever the SDK reports.
        if (firstGattConnected == false && secondGattConnected == false) {
            return true
        }
        // The SDK readings decide only when both GATT readings are unknown.
        if (
            firstGattConnected == null &&
            secondGattConnected == null &&
            firstSdkConnected == false &&
            secondSdkConnected == false
        ) {
            return true
        }
        return false
    }

    fun canUseVerifiedDirectIdentity(
        userInitiated: Boolean,
        allowVerifiedDirectConnect: Boolean,
        verifiedDirectAttemptsThisTransaction: Int,
        hasTrustedPersistedIdentity: Boolean,
        hasFreshScanEvidence: Boolean
    ): Boolean {
        if (!allowVerifiedDirectConnect) return false
        if (!hasTrustedPersistedIdentity) return false
        if (hasFreshScanEvidence) return false
        // A user-initiated connect ignores the cap. With a cap of 1, an automatic attempt is
        // allowed only while the count is 0.
        return userInitiated ||
            verifiedDirectAttemptsThisTransaction < MAX_VERIFIED_DIRECT_ATTEMPTS_PER_TRANSACTION
    }

    fun isFakeTransportSuccess(
        protocolReady: Boolean,
        transportConnectedAtMs: Long,
        failedAtMs: Long
    ): Boolean {
        // A timestamp of zero or less means the transport never connected.
        if (protocolReady || transportConnectedAtMs <= 0L) return false
        val elapsedMs = failedAtMs - transportConnectedAtMs
        // Connected at 1000 and failed at 1400 gives 400, which counts as a fake success. Failing
        // at 1500 or later, or before the connect, does not.
        return elapsedMs in 0 until FAKE_SUCCESS_WINDOW_MS
    }

    fun isHandshakeFailure(protocolReady: Boolean): Boolean = !protocolReady

    fun shouldAbortUnconfirmedDirectHandshake(
        isVerifiedIdentityDirect: Boolean,
        transportConnected: Boolean,
        protocolReady: Boolean
    ): Boolean {
        return isVerifiedIdentityDirect && !protocolReady && !transportConnected
    }
}
