/*
 * Each tick works on controller state shared across threads: backgroundSyncLeases maps keys to
 * expiry millis, workerConnectionLeases and workerReleasePending decide when the worker connection
 * is dropped, and guardianReconnectFailureCount drives the back-off. The main-thread part prunes
 * leases and decides whether to continue. The executor part checks diagnostics, then releases or
 * restores the connection, and its finally block always posts a reschedule check back to
 * mainHandler.
 */
package com.lormevia.app.lormevia_app

/**
 * Periodic guardian tick: expires background sync leases on the main thread, then checks the
 * connection and restores it on the executor, rescheduling itself afterwards.
 */
internal class DeviceGuardianRunnable(
    private val controller: RwBleController,
) : Runnable {
    override fun run() {
        val c = controller
        val nowMillis = System.currentTimeMillis()

        val expiredLeases = c.backgroundSyncLeases.filterValues { it <= nowMillis }.keys.toList()
        expiredLeases.forEach { c.backgroundSyncLeases.remove(it) }
        // remove returns true only for a key that was present; map is eager, so every expired key
        // is removed before any is evaluated.
        if (expiredLeases.isNotEmpty() && expiredLeases.map { c.workerConnectionLeases.remove(it) }.any { it }) {
            c.workerReleasePending = true
        }

        // Nothing else here posts the runnable, so this return ends the loop.
        if (!c.deviceGuardianEnabled && c.backgroundSyncLeases.isEmpty() && !c.workerReleasePending) return

        c.executor.execute {
            var connectReady = false
            var reconnectAttempted = false
            var connected = false
            try {
                // A pending release takes precedence over the health checks; returning still runs
                // finally, so a next tick is scheduled.
                if (c.workerReleasePending && c.backgroundSyncLeases.isEmpty()) {
                    c.releaseWorkerConnectionIfIdle("lease_expired")
                    return@execute
                }
                val diagnostics = c.getDiagnosticsSnapshot()
                connectReady =
                                        diagnostics["connected"] == true &&
                                                diagnostics["connectReady"] == true &&
                                                diagnostics["transportConnected"] == true &&
                                                diagnostics["systemGattConnected"] == true &&
                                                diagnostics["sdkConnected"] == true &&
                                                diagnostics["readyConnectionEpoch"] == diagnostics["connectionEpoch"] &&
                                                diagnostics["connectInFlight"] != true
                val systemGattConnected =
                                        diagnostics["connected"] == true &&
                                                diagnostics["transportConnected"] == true &&
                                                diagnostics["systemGattConnected"] == true &&
                                                diagnostics["sdkConnected"] == true
                // A raw link without the readiness checks still counts as connected for back-off,
                // but the restore decision gets both flags.
                connected = connectReady || systemGattConnected
                if (shouldStartRwGuardianRestore(
                        connectReady,
                        systemGattConnected,
                        c.isConnectionTransactionActive(),
                        c.deviceGuardianEnabled ||
                                c.backgroundSyncLeases.isNotEmpty(),
                    )
                 ) {
                    reconnectAttempted = true
                    val backgroundLeaseRestore = c.backgroundSyncLeases.isNotEmpty()
                    c.restoreLastConnectedFromNativePrefs(
                        if (backgroundLeaseRestore) {
                            "background_sync_lease"
                        } else {
                            "life_companion_guardian"
                        },
                        backgroundLeaseRestore,
                    )
                }
            } finally {
                // After three failed restores the count is 3, a fourth makes 4, and further
                // failures stay at 4; a tick with no attempt and no connection keeps the count but
                // lifts 0 to 1.
                c.guardianReconnectFailureCount =
                    when {
                        connected -> 0
                        reconnectAttempted -> (c.guardianReconnectFailureCount + 1).coerceAtMost(4)
                        else -> c.guardianReconnectFailureCount.coerceAtLeast(1)
                    }
                val boundedWork = c.backgroundSyncLeases.isNotEmpty() || c.workerReleasePending
                val delayMs = backgroundGuardianDelayMs(connected, c.guardianReconnectFailureCount, boundedWork)
                c.emitDebugLog(
                    "rw_guardian_scheduled",
                    mapOf(
                        "connected" to connected,
                        "failedReconnectCount" to c.guardianReconnectFailureCount,
                        "boundedWork" to boundedWork,
                        "delayMs" to delayMs,
                    ),
                )
                c.mainHandler.post {
                    // This is re-checked because the flags may have changed while the executor
                    // ran; removeCallbacks keeps at most one pending tick of this runnable.
                    if (!c.deviceGuardianEnabled && c.backgroundSyncLeases.isEmpty() && !c.workerReleasePending) {
                        return@post
                    }
                    c.mainHandler.removeCallbacks(this)
                    c.mainHandler.postDelayed(this, delayMs)
                }
            }
        }
    }
}
