/*
 * Keeps per-device firmware evidence in memory: which version was last seen and where it came
 * from, how version reads went, and the state of the latest over-the-air update. Device ids are
 * trimmed and upper-cased, so differently written forms of one id share a record. Mark methods
 * record live events and stamp them from the injected clock, while restore methods reload earlier
 * values with their own timestamps. Every read and write holds one lock. snapshot turns a record
 * into nested maps and fills defaults for unseen devices.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

/**
 * Tracks firmware-version evidence and OTA outcomes per device.
 *
 * Evidence rules:
 *  - Unknown and invalid placeholders are never treated as real versions.
 *  - OTA history records only the outcomes it is told about.
 */
class FirmwareDiagnosticsTracker(
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // One mutable record per device. Its defaults match the fallbacks that snapshot reports for a
    // device with no record.
    private data class Evidence(
        var version: String = "",
        var versionSource: String = "unknown",
        var versionObservedAtMs: Long = 0L,
        var requestCount: Int = 0,
        var retryCount: Int = 0,
        var lastRequestAtMs: Long = 0L,
        var lastResultAtMs: Long = 0L,
        var lastOutcome: String = "never_requested",
        var lastError: String = "",
        var otaInProgress: Boolean = false,
        var otaPreviousVersion: String = "",
        var otaTargetVersion: String = "",
        var otaStartedAtMs: Long = 0L,
        var otaEndedAtMs: Long = 0L,
        var otaOutcome: String = "idle",
        var otaFailureStage: String = "",
        var otaFailureReason: String = "",
    )

    // Guards both the map and the mutable Evidence objects inside it, because callers may run on
    // different threads.
    private val lock = Any()
    private val evidenceByDevice = linkedMapOf<String, Evidence>()

    // A null id becomes an empty string, and " ab:cd " becomes "AB:CD". Locale.US keeps
    // upper-casing the same whatever the device locale is.
    private fun normalizedId(deviceId: String?): String = deviceId?.trim()?.uppercase(Locale.US).orEmpty()

    // Creates a record the first time a device is named. Nothing in this class ever removes one.
    private fun stateFor(deviceId: String): Evidence = evidenceByDevice.getOrPut(normalizedId(deviceId)) { Evidence() }

    // Only the version fields and lastOutcome change here, and the request counters stay as they
    // were. A negative time is clamped to 0, which snapshot then treats as having no cache age.
    fun restoreVersion(deviceId: String, version: String, observedAtMs: Long, source: String = "cache") {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank() || !isKnownVersion(version)) return
            val state = stateFor(deviceId)
            state.version = version.trim()
            state.versionSource = source.ifBlank { "cache" }
            state.versionObservedAtMs = observedAtMs.coerceAtLeast(0L)
            state.lastOutcome = "restored"
        }
    }

    // Attempts 1, 2 and 3 give requestCount 3 and retryCount 2. The source is kept only while no
    // source has been set.
    fun markRequest(deviceId: String, source: String, attempt: Int) {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank()) return
            val state = stateFor(deviceId)
            state.requestCount += 1
            if (attempt > 1) state.retryCount += 1
            state.lastRequestAtMs = clockMs()
            state.lastOutcome = "requesting"
            state.lastError = ""
            if (state.versionSource == "unknown" && source.isNotBlank()) state.versionSource = source
        }
    }

    // A placeholder version is ignored entirely, so lastOutcome stays at its earlier value, such
    // as "requesting", instead of becoming "success".
    fun markSuccess(deviceId: String, version: String, source: String) {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank() || !isKnownVersion(version)) return
            val now = clockMs()
            val state = stateFor(deviceId)
            state.version = version.trim()
            state.versionSource = source.ifBlank { "live" }
            state.versionObservedAtMs = now
            state.lastResultAtMs = now
            state.lastOutcome = "success"
            state.lastError = ""
        }
    }

    // The last known version is kept, so a failed read does not wipe out earlier evidence. A blank
    // reason is stored as "unknown".
    fun markFailure(deviceId: String, source: String, reason: String) {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank()) return
            val state = stateFor(deviceId)
            state.lastResultAtMs = clockMs()
            state.lastOutcome = "failed"
            state.lastError = reason.ifBlank { "unknown" }
            if (state.versionSource == "unknown" && source.isNotBlank()) {
                state.versionSource = source
            }
        }
    }

    // A placeholder previous version is stored as empty, but the target is stored trimmed whatever
    // it is. Clearing the end time and failure fields drops what the last update left behind.
    fun markOtaStarted(deviceId: String, previousVersion: String, targetVersion: String) {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank()) return
            val state = stateFor(deviceId)
            state.otaInProgress = true
            state.otaPreviousVersion = previousVersion.trim().takeIf(::isKnownVersion).orEmpty()
            state.otaTargetVersion = targetVersion.trim()
            state.otaStartedAtMs = clockMs()
            state.otaEndedAtMs = 0L
            state.otaOutcome = "started"
            state.otaFailureStage = ""
            state.otaFailureReason = ""
        }
    }

    // Stage and reason are cleared only when outcome is exactly "success", which is case-sensitive
    // and untrimmed. A blank outcome is stored as "unknown" and keeps the given stage and reason.
    fun markOtaFinished(deviceId: String, outcome: String, stage: String, reason: String = "") {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank()) return
            val state = stateFor(deviceId)
            state.otaInProgress = false
            state.otaEndedAtMs = clockMs()
            state.otaOutcome = outcome.ifBlank { "unknown" }
            state.otaFailureStage = if (outcome == "success") "" else stage
            state.otaFailureReason = if (outcome == "success") "" else reason
        }
    }

    // Reloads a saved update state as given, except that times are clamped to at least 0 and a
    // placeholder previous version is stored as empty. inProgress is not checked against outcome.
    fun restoreOta(
        deviceId: String,
        previousVersion: String,
        targetVersion: String,
        startedAtMs: Long,
        endedAtMs: Long,
        outcome: String,
        failureStage: String,
        failureReason: String,
        inProgress: Boolean,
    ) {
        synchronized(lock) {
            if (normalizedId(deviceId).isBlank()) return
            val state = stateFor(deviceId)
            state.otaInProgress = inProgress
            state.otaPreviousVersion = previousVersion.trim().takeIf(::isKnownVersion).orEmpty()
            state.otaTargetVersion = targetVersion.trim()
            state.otaStartedAtMs = startedAtMs.coerceAtLeast(0L)
            state.otaEndedAtMs = endedAtMs.coerceAtLeast(0L)
            state.otaOutcome = outcome.ifBlank { "idle" }
            state.otaFailureStage = failureStage
            state.otaFailureReason = failureReason
        }
    }

    // Looks up the record without creating one, so asking about an unknown device adds no entry.
    fun snapshot(deviceId: String?): Map<String, Any?> = synchronized(lock) {
        val id = normalizedId(deviceId)
        val state = evidenceByDevice[id]
        val now = clockMs()
        // If the version was seen at 1000 and now is 4000, the age is 3000. A stamp of 0 gives
        // null, and a clock reading behind the stamp gives 0.
        val cacheAge = state?.versionObservedAtMs?.takeIf { it > 0 }?.let { (now - it).coerceAtLeast(0L) }
        mapOf(
            "deviceId" to id,
            "currentVersion" to (state?.version?.takeIf(::isKnownVersion) ?: "unknown"),
            "versionSource" to (state?.versionSource ?: "unknown"),
            "versionObservedAtMs" to (state?.versionObservedAtMs ?: 0L),
            "versionCacheAgeMs" to cacheAge,
            "requestCount" to (state?.requestCount ?: 0),
            "retryCount" to (state?.retryCount ?: 0),
            "lastRequestAtMs" to (state?.lastRequestAtMs ?: 0L),
            "lastResultAtMs" to (state?.lastResultAtMs ?: 0L),
            "lastOutcome" to (state?.lastOutcome ?: "never_requested"),
            "lastError" to (state?.lastError ?: ""),
            "ota" to mapOf(
                "inProgress" to (state?.otaInProgress ?: false),
                "previousVersion" to (state?.otaPreviousVersion ?: ""),
                "targetVersion" to (state?.otaTargetVersion ?: ""),
                "startedAtMs" to (state?.otaStartedAtMs ?: 0L),
                "endedAtMs" to (state?.otaEndedAtMs ?: 0L),
                "outcome" to (state?.otaOutcome ?: "idle"),
                "failureStage" to (state?.otaFailureStage ?: ""),
                "failureReason" to (state?.otaFailureReason ?: ""),
            ),
        )
    }

    companion object {
        /**
         * After trimming, this rejects empty, "-", "--", "—" and "unknown" in any case. For
         * example, " Unknown " is false and "1.2.0" is true.
         */
        internal fun isKnownVersion(version: String?): Boolean {
            val value = version?.trim().orEmpty()
            return value.isNotEmpty() && value != "-" && value != "--" && value != "—" && !value.equals("unknown", ignoreCase = true)
        }
    }
}
