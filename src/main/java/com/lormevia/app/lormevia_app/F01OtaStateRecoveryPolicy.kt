/*
 * Decides which OTA status to show when restoring from a persisted record. If the session flag
 * says an OTA is running but the stored state is neither active nor terminal, a "started" view at
 * progress 1 is built, with gaps filled from the active target and the cached display version. In
 * every other case the persisted record is copied into the view unchanged.
 */
package com.lormevia.app.lormevia_app

internal object F01OtaStateRecoveryPolicy {
    data class PersistedState(
        val state: String,
        val progress: Int,
        val message: String,
        val deviceId: String,
        val version: String,
        val url: String,
        val updatedAtMs: Long,
    )

    data class ViewState(
        val state: String,
        val progress: Int,
        val message: String,
        val deviceId: String,
        val version: String,
        val url: String,
        val updatedAtMs: Long,
    )

    fun isActiveState(state: String): Boolean =
        state in setOf("started", "downloading", "entering", "preparing", "writing", "ack", "ready", "finishing")

    fun isTerminalState(state: String): Boolean =
        state == "success" || state == "failed"

    fun viewState(
        otaInProgress: Boolean,
        activeTargetId: String?,
        cachedDisplayVersion: String,
        nowMs: Long,
        persisted: PersistedState,
    ): ViewState {
        // Example: otaInProgress true with a stored state of "idle" or "" takes this branch, while
        // "writing" or "failed" do not.
        if (otaInProgress && !isActiveState(persisted.state) && !isTerminalState(persisted.state)) {
            // A blank active target id falls back to the persisted id, and updatedAtMs is raised
            // to now so the shown state is never older than the clock.
            return ViewState(
                state = "started",
                progress = 1,
                message = persisted.message.ifBlank { "固件升级正在进行中，请勿重复操作" },
                deviceId = activeTargetId?.ifBlank { null } ?: persisted.deviceId,
                version = persisted.version.ifBlank { cachedDisplayVersion },
                url = persisted.url,
                updatedAtMs = maxOf(persisted.updatedAtMs, nowMs),
            )
        }
        return ViewState(
            state = persisted.state,
            progress = persisted.progress,
            message = persisted.message,
            deviceId = persisted.deviceId,
            version = persisted.version,
            url = persisted.url,
            updatedAtMs = persisted.updatedAtMs,
        )
    }
}
