/*
 * Pure decision helpers for F01 device sync: each function turns flags, metric counts, device ids
 * or connection session numbers into a boolean, a name set or a plan object, and keeps no state of
 * its own. The two session checks compare the current session with a last-handled number that the
 * caller stores, so each one passes at most once per positive session. autoDetectWritePlan returns
 * command strings only for the switches whose desired and device states differ.
 */
package com.lormevia.app.lormevia_app

internal object F01SyncReliabilityRules {
    const val AUTOMATIC_VISIBLE_SYNC_DEADLINE_MS = 12_000L

    fun connectionPostSyncPlan(): F01ConnectionPostSyncPlan {
        return F01ConnectionPostSyncPlan(
            clock0503DelayMs = 200L,
            initial0502DelayMs = 200L,
            battery0506DelayMs = 0L,
        )
    }

    /**
     * A count of 0 or 1 marks the metric as missing. linkedSetOf keeps insertion order, so names
     * come out in check order; for example, steps=5, sleep=1 and all others at 3 gives {"sleep"}.
     */
    fun insufficientTodayMetrics(counts: F01TodayMetricCounts): Set<String> {
        val missing = linkedSetOf<String>()
        if (counts.steps <= 1) missing += "steps"
        if (counts.sleep <= 1) missing += "sleep"
        if (counts.heartRate <= 1) missing += "heart_rate"
        if (counts.spo2 <= 1) missing += "spo2"
        if (counts.bloodPressure <= 1) missing += "blood_pressure"
        if (counts.temperature <= 1) missing += "temperature"
        if (counts.stress <= 1) missing += "stress"
        return missing
    }

    fun autoDetectWritePlan(
        hasPendingUserChange: Boolean,
        coreConfigMatched: Boolean,
        desiredTemperatureEnabled: Boolean,
        deviceTemperatureEnabled: Boolean,
        desiredStressEnabled: Boolean,
        deviceStressEnabled: Boolean,
    ): F01AutoDetectWritePlan {
        // Without a pending user change the plan is none(), whatever the config and switch states
        // are.
        if (!hasPendingUserChange) return F01AutoDetectWritePlan.none()
        val temperatureChanged = desiredTemperatureEnabled != deviceTemperatureEnabled
        val stressChanged = desiredStressEnabled != deviceStressEnabled
        // Example: coreConfigMatched=true with equal temperature states and stress desired true
        // but device false gives send0504=true, temperatureCommand=null and stressCommand="0902".
        return F01AutoDetectWritePlan(
            send0504 = !coreConfigMatched || stressChanged,
            temperatureCommand = if (temperatureChanged) {
                if (desiredTemperatureEnabled) "0801" else "0800"
            } else {
                null
            },
            stressCommand = if (stressChanged) {
                if (desiredStressEnabled) "0902" else "0901"
            } else {
                null
            },
        )
    }

    /**
     * Both ids are trimmed and compared ignoring case, so " ab12 " matches "AB12". A null or blank
     * id on either side gives false, so two missing ids never count as the same device.
     */
    fun pendingConfigBelongsToDevice(ownerId: String?, currentId: String?): Boolean {
        val normalizedOwner = ownerId.orEmpty().trim()
        val normalizedCurrent = currentId.orEmpty().trim()
        return normalizedOwner.isNotEmpty() &&
            normalizedCurrent.isNotEmpty() &&
            normalizedOwner.equals(normalizedCurrent, ignoreCase = true)
    }

    fun shouldReplayConnectedState(
        connectReady: Boolean,
        connectedDeviceId: String?,
    ): Boolean = connectReady && connectedDeviceId.orEmpty().trim().isNotEmpty()

    fun canConfirmAutoDetectConfig(
        hasPendingConfig: Boolean,
        allRequiredSwitchesEnabled: Boolean,
        allIntervalsMatched: Boolean,
    ): Boolean = hasPendingConfig && allRequiredSwitchesEnabled && allIntervalsMatched

    fun manual0505TransportComplete(
        nonStepHistoryTypesSettled: Boolean,
    ): Boolean = nonStepHistoryTypesSettled

    fun shouldClearFlash(
        payloadResponseArrived: Boolean,
        durablePersistSucceeded: Boolean,
    ): Boolean = payloadResponseArrived && durablePersistSucceeded

    /**
     * Zero or negative sessions never schedule. Once the caller stores the current session as
     * lastScheduledSession, later calls in that session return false; for example, session 5 with
     * last 4 gives true, then 5 with last 5 gives false.
     */
    fun shouldScheduleConnectionPostSync(
        connectionSession: Long,
        lastScheduledSession: Long,
    ): Boolean = connectionSession > 0L && connectionSession != lastScheduledSession

    fun shouldShowAutomaticRecoveryUi(): Boolean = true

    /**
     * Same rule as shouldScheduleConnectionPostSync, but tracked against its own last-synced
     * session number.
     */
    fun shouldSyncClockForConnection(
        connectionSession: Long,
        lastSyncedConnectionSession: Long,
    ): Boolean = connectionSession > 0L && connectionSession != lastSyncedConnectionSession
}
