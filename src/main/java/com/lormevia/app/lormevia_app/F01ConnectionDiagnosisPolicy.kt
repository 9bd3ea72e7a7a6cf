/*
 * Turns a diagnostics snapshot's free-text state, stage and reason, plus an optional numeric
 * status, into a fixed Diagnosis of phase, outcome and failure category. All three strings are
 * trimmed and lowercased first, so matching is case-insensitive equality or substring search.
 * Phase and outcome come from first-match when chains, so rule order sets priority, and an active
 * recovery overrides both. The failure category is derived separately from status and reason,
 * whatever the outcome.
 */
package com.lormevia.app.lormevia_app

import java.util.Locale

internal object F01ConnectionDiagnosisPolicy {
    /**
     * Matched as substrings of the stage, and only while the state is "connecting".
     */
    private val RECOVERY_STAGES = setOf(
        "retry",
        "recovery",
        "reconnect",
        "bond_repair",
        "backoff",
    )

    fun diagnose(snapshot: F01ConnectionDiagnosticsBoundary.Snapshot): Diagnosis {
        val state = snapshot.lastState.normalized()
        val stage = snapshot.lastStage.normalized()
        val reason = snapshot.lastReason.normalized()
        // For example, state "Connecting" with stage "GATT_Reconnect_2" normalizes to a match on
        // "reconnect", giving RECOVERING for both phase and outcome.
        val recoveryActive = state == "connecting" &&
            RECOVERY_STAGES.any { recoveryStage -> stage.contains(recoveryStage) }
        // Stage rules come before state rules, so state "connected" with stage "services_ready"
        // yields SUBSCRIBING, not READY.
        val phase = when {
            recoveryActive -> Phase.RECOVERING
            stage.contains("subscrib") || stage == "services_ready" -> Phase.SUBSCRIBING
            stage.contains("service_check") -> Phase.SERVICE_VALIDATION
            stage.contains("discover") || stage == "gatt_connected" -> Phase.DISCOVERING
            state == "scanning" || stage.contains("scanning") -> Phase.SCANNING
            state == "connecting" || stage.contains("connect") -> Phase.CONNECTING
            state == "connected" -> Phase.READY
            state == "failed" -> Phase.FAILED
            // A blank state, including one that was only whitespace before trimming, counts as
            // idle.
            state == "idle" || state == "disconnected" || state.isBlank() -> Phase.IDLE
            else -> Phase.UNKNOWN
        }
        val outcome = when {
            recoveryActive -> Outcome.RECOVERING
            // Outcome is READY only when no stage rule claimed the phase, so the
            // connected-plus-"services_ready" case stays IN_PROGRESS.
            state == "connected" && phase == Phase.READY -> Outcome.READY
            state == "failed" -> Outcome.FAILED
            state == "idle" || state == "disconnected" || state.isBlank() -> Outcome.IDLE
            else -> Outcome.IN_PROGRESS
        }
        val failureCategory = resolveFailureCategory(
            status = snapshot.lastStatus,
            reason = reason,
        )
        // The code joins the lowercased enum names, e.g. FAILED, CONNECTING and TIMEOUT give
        // "failed_connecting_timeout".
        return Diagnosis(
            phase = phase,
            outcome = outcome,
            failureCategory = failureCategory,
            recoveryActive = recoveryActive,
            code = "${outcome.name.lowercase(Locale.US)}_${phase.name.lowercase(Locale.US)}_${failureCategory.name.lowercase(Locale.US)}",
        )
    }

    private fun resolveFailureCategory(
        status: Int?,
        reason: String,
    ): FailureCategory {
        return when {
            // Checks run in order, so status 133 wins over any reason, and a reason holding both
            // "gatt_133" and "timeout" is GATT_133.
            status == 133 || reason.contains("gatt_133") -> FailureCategory.GATT_133
            reason.contains("timeout") -> FailureCategory.TIMEOUT
            reason.contains("missing_dc00") ||
                reason.contains("missing_required_characteristics") -> FailureCategory.SERVICE_CONTRACT
            reason.contains("notify_") || reason.contains("descriptor") -> FailureCategory.NOTIFICATION
            reason.contains("permission") || reason.contains("background_not_authorized") ->
                FailureCategory.PERMISSION_OR_LIFECYCLE
            // Any reported status, even without a matching reason, counts as a transport failure.
            reason.contains("gatt") || reason.contains("disconnected") || status != null ->
                FailureCategory.TRANSPORT
            else -> FailureCategory.NONE
        }
    }

    /**
     * Locale.US keeps lowercasing the same on every device locale, so keyword matches do not
     * shift.
     */
    private fun String.normalized(): String {
        return trim().lowercase(Locale.US)
    }

    data class Diagnosis(
        val phase: Phase,
        val outcome: Outcome,
        val failureCategory: FailureCategory,
        val recoveryActive: Boolean,
        val code: String,
    )

    enum class Phase {
        IDLE,
        SCANNING,
        CONNECTING,
        DISCOVERING,
        SERVICE_VALIDATION,
        SUBSCRIBING,
        READY,
        RECOVERING,
        FAILED,
        UNKNOWN,
    }

    enum class Outcome {
        IDLE,
        IN_PROGRESS,
        READY,
        RECOVERING,
        FAILED,
    }

    enum class FailureCategory {
        NONE,
        GATT_133,
        TRANSPORT,
        TIMEOUT,
        SERVICE_CONTRACT,
        NOTIFICATION,
        PERMISSION_OR_LIFECYCLE,
        UNKNOWN,
    }
}
