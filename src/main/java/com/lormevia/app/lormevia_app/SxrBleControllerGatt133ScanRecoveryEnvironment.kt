/*
 * Adapts SxrBleController to F01Gatt133ScanRecoveryCoordinator.Environment. Delayed work runs on
 * the controller's sync scheduler, main-thread work goes through its main handler, and scan,
 * bond-repair, state and notification calls are forwarded. Only connectRecoveredTarget does more:
 * it resolves a name and model, then posts a guarded reconnect.
 */
package com.lormevia.app.lormevia_app

import java.util.concurrent.TimeUnit

internal class SxrBleControllerGatt133ScanRecoveryEnvironment internal constructor(
    private val bleController: SxrBleController
) : F01Gatt133ScanRecoveryCoordinator.Environment {

    override fun schedule(delayMs: Long, block: () -> Unit) {
        // The scheduler must exist before schedule is called on it, so it is created on demand
        // first.
        bleController.ensureSyncScheduler()
        bleController.syncScheduler.schedule(Runnable(block), delayMs, TimeUnit.MILLISECONDS)
    }

    override fun postToMain(block: () -> Unit) {
        bleController.mainHandler.post(block)
    }

    override fun startScan(timeoutMs: Long): F01Gatt133ScanRecoveryCoordinator.ScanStartResult {
        val state = bleController.scan(timeoutMs)
        return F01Gatt133ScanRecoveryCoordinator.ScanStartResult(
            ok = state.ok,
            sessionId = state.sessionId,
            reason = state.reason
        )
    }

    override fun stopScan(sessionId: Long?, reason: String, emitState: Boolean) {
        bleController.stopScanSession(sessionId, reason, emitState)
    }

    override fun appInForeground(): Boolean = bleController.appInForeground

    override fun scheduleBondRepair(deviceId: String): Boolean {
        // Passes status 133 with a fixed reason tag and returns the controller's result unchanged.
        return bleController.maybeScheduleBondRepairConnect(deviceId, 133, "gatt_133_recovery")
    }

    override fun emitConnectionState(
        state: String,
        deviceId: String,
        stage: String,
        status: Int?,
        reason: String?
    ) {
        // connectStage is set before emitting, so listeners already see it, and a failed state
        // overrides stage with "failed".
        bleController.connectStage = if (state == "failed") "failed" else stage
        bleController.emitConnectionState(state, deviceId, stage, status, reason)
    }

    override fun refreshNotification() {
        bleController.refreshPersistentNotification()
    }

    override fun connectRecoveredTarget(deviceId: String) {
        // The name falls back from the normalized paired name to the device entry's name, then to
        // "life ring"; the model falls back to the stored paired model.
        val pairedName = bleController.normalizeDeviceName(bleController.loadPairedName())
        val fallbackName = pairedName.ifBlank {
            bleController.devices[deviceId]?.name ?: "life ring"
        }
        val modelCode = bleController.devices[deviceId]?.modelCode
            ?: bleController.loadPairedModel()
        val canonicalName = bleController.canonicalName(fallbackName, modelCode)
        bleController.mainHandler.post {
            // The target is rechecked under the controller lock on the main thread, because it may
            // have changed between this call and the posted block running.
            synchronized(bleController) {
                val snapshot = bleController.gatt133RecoveryStore.snapshot()
                if (!snapshot.isTarget(deviceId)) {
                    trace("gatt_133_recovery_connect_skip reason=target_changed id=$deviceId")
                    return@post
                }
                bleController.pendingConnectionTraceTrigger = "gatt_133_recovery"
                bleController.connectAsync(deviceId, canonicalName, false, false)
            }
        }
    }

    override fun trace(message: String) {
        bleController.trace(message)
    }
}
