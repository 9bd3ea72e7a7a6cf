/*
 * Repairs the Bluetooth bond of one device: removes any existing bond, requests a new one, polls
 * the bond state, then hands off to a reconnect through the environment. Every asynchronous step
 * carries a repair token taken from a shared counter, and canContinue compares that token with the
 * counter and checks the recovery store's target and phase before each step runs. Bumping the
 * counter in schedule, cancel or startup therefore makes all earlier queued steps drop out. Before
 * a bond is removed, the device id is persisted, so restorePendingObligationOnStartup can recreate
 * the bond after a process restart. The persisted marker is cleared only once a create request is
 * registered.
 */
package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal class F01BondRepairCoordinator(
    private val recoveryStore: F01Gatt133RecoveryStore,
    private val environment: Environment,
) {
    /**
     * Counter for repair attempts. Each increment invalidates the tokens held by queued tasks.
     * canContinue and abort let only the task holding the current value proceed.
     */
    private val attemptSequence = AtomicLong(0)

    /**
     * Reloads a persisted bond-restore obligation after a process restart
     * and resumes it before any other repair work.
     */
    fun restorePendingObligationOnStartup() {
        // A null or blank marker means no bond restore is owed, so startup does nothing.
        val candidate = environment.loadPendingBondRestoreDeviceId()?.trim().orEmpty()
        if (candidate.isEmpty()) {
            return
        }
        // A marker that is not a colon-separated address is cleared and traced rather than
        // resumed.
        if (!isBluetoothAddress(candidate)) {
            environment.trace("bond_repair_restore_discard_invalid id=$candidate")
            environment.clearPendingBondRestoreDeviceId(candidate)
            return
        }
        // The address regex is case-insensitive, so "aa:bb:cc:dd:ee:ff" passes the check and is
        // normalised here to "AA:BB:CC:DD:EE:FF".
        val deviceId = candidate.uppercase(Locale.US)
        // A fresh token supersedes any repair work queued earlier in this process.
        val startupToken = attemptSequence.incrementAndGet()
        // The whole state is replaced with a restore obligation, which makes canContinue take its
        // bondRestorationRequired shortcut for this device.
        recoveryStore.replace(
            F01Gatt133RecoveryState.bondRestoreRequired(deviceId),
        )
        environment.setAutoReconnectPending(false)
        environment.trace(
            "bond_repair_restore_loaded id=$deviceId token=$startupToken",
        )
        // The startup token is passed on, so the resumed create runs only if no schedule or cancel
        // bumps the counter first.
        resumePendingObligation(
            deviceId = deviceId,
            repairToken = startupToken,
            trigger = "process_start",
        )
    }

    /** Supersedes delayed repair work without allowing it to reset the new phase. */
    fun cancel(reason: String) {
        // While a restore is owed, cancel must not stop the bond from being recreated. It may only
        // drop the connection that would follow.
        val snapshot = recoveryStore.snapshot()
        if (snapshot.bondRestorationRequired) {
            // The state is re-checked inside the update because it may have changed since the
            // snapshot. Only the post-restore connection is cancelled if restoration is still
            // required; otherwise the current target is marked superseded.
            val updated = recoveryStore.update { state ->
                if (state.bondRestorationRequired) {
                    state.cancelConnectionAfterBondRestoration()
                } else {
                    val target = state.targetId
                    target?.let(state::bondRepairSuperseded) ?: state
                }
            }
            // The counter is left alone here, so restore steps already queued keep their valid
            // token. finish later sees resumeConnectionAfterBondRepair cleared and aborts instead
            // of connecting.
            if (updated.bondRestorationRequired) {
                environment.trace(
                    "bond_repair_cancel_deferred_until_restored " +
                        "id=${snapshot.targetId.orEmpty()} reason=$reason",
                )
                return
            }
            // The restore finished between the snapshot and the update, so queued work is
            // invalidated as in the ordinary case.
            attemptSequence.incrementAndGet()
            environment.trace(
                "bond_repair_cancel_completed_after_restore " +
                    "id=${snapshot.targetId.orEmpty()} reason=$reason",
            )
            return
        }
        // Ordinary cancel: stale the token first, then mark the target superseded.
        attemptSequence.incrementAndGet()
        snapshot.targetId?.let { targetId ->
            recoveryStore.update { state -> state.bondRepairSuperseded(targetId) }
        }
    }

    /**
     * Returns false only for a blank id. True means a task was queued, not that a repair will run.
     * The token is taken now, so a schedule or cancel made during the delay makes this task skip
     * at its first check.
     */
    fun schedule(deviceId: String, name: String, delayMs: Long): Boolean {
        val target = deviceId.trim()
        if (target.isEmpty()) {
            return false
        }
        environment.trace("bond_repair_schedule id=$target delayMs=$delayMs")
        val repairToken = attemptSequence.incrementAndGet()
        environment.scheduler().schedule({
            if (!canContinue(target, repairToken, "scheduled_start")) {
                return@schedule
            }
            // During oscillation cooldown the repair is aborted and reported, not retried.
            if (environment.oscillationCoolingDown()) {
                environment.trace(
                    "bond_repair_skip reason=oscillation_cooldown id=$target",
                )
                abort(target, repairToken, "oscillation_cooldown")
                return@schedule
            }
            val adapter = environment.bluetoothAdapter()
            if (
                adapter == null ||
                !isAdapterEnabled(adapter, target, "scheduled_start")
            ) {
                environment.trace(
                    "bond_repair_skip reason=bluetooth_unavailable id=$target",
                )
                abort(target, repairToken, "bluetooth_unavailable")
                return@schedule
            }
            // begin runs on the scheduler thread that ran this task.
            begin(adapter, target, name, repairToken)
        }, delayMs, TimeUnit.MILLISECONDS)
        return true
    }

    /** Resumes a pending bond restore once the adapter is back on. */
    fun onBluetoothAdapterOn() {
        resumeRestorationIfRequired(trigger = "bluetooth_restored")
    }

    /** Resumes a pending bond restore once connect prerequisites are ready. */
    fun onConnectPrerequisitesReady() {
        resumeRestorationIfRequired(trigger = "connect_prerequisites_ready")
    }

    /**
     * Reuses the current counter value instead of taking a new token, so a resume does not
     * invalidate work that is already valid.
     */
    private fun resumeRestorationIfRequired(trigger: String) {
        val snapshot = recoveryStore.snapshot()
        if (!snapshot.bondRestorationRequired) {
            return
        }
        resumePendingObligation(
            deviceId = snapshot.targetId.orEmpty().trim(),
            repairToken = attemptSequence.get(),
            trigger = trigger,
        )
    }

    private fun resumePendingObligation(
        deviceId: String,
        repairToken: Long,
        trigger: String,
    ) {
        // When deferred, nothing is queued. A later onBluetoothAdapterOn or
        // onConnectPrerequisitesReady call retries from the stored state.
        val adapter = environment.bluetoothAdapter()
        if (
            deviceId.isBlank() ||
            adapter == null ||
            !isAdapterEnabled(adapter, deviceId, trigger)
        ) {
            environment.trace(
                "bond_repair_restore_deferred id=$deviceId trigger=$trigger reason=bluetooth_unavailable",
            )
            return
        }
        // remoteDevice has already traced the failure, so the obligation stays pending for the
        // next resume trigger.
        val device = remoteDevice(adapter, deviceId) ?: return
        val name = environment.displayName(deviceId)
        environment.trace(
            "bond_repair_restore_resume id=$deviceId token=$repairToken trigger=$trigger",
        )
        // The trigger string is passed as removeOutcome, so traces show what resumed the create.
        environment.scheduler().execute {
            requestCreate(device, adapter, deviceId, name, repairToken, trigger)
        }
    }

    private fun begin(
        adapter: BluetoothAdapter,
        deviceId: String,
        name: String,
        repairToken: Long,
    ) {
        if (!canContinue(deviceId, repairToken, "prepare")) {
            return
        }
        val device = remoteDevice(adapter, deviceId) ?: run {
            finish(adapter, deviceId, name, repairToken, "device_unavailable")
            return
        }
        // Stale GATT state is released before the bond is touched.
        environment.releaseStaleGatt("bond_repair_prepare")
        val observedState = observedState(device)
        // The marker is persisted before removing the bond. If persistence fails, the bond is
        // kept, because a restart could not otherwise restore it.
        if (observedState == F01BondRepairPolicy.ObservedState.BONDED) {
            if (!environment.persistPendingBondRestoreDeviceId(deviceId)) {
                environment.trace(
                    "bond_repair_remove_blocked id=$deviceId reason=persist_failed",
                )
                abort(deviceId, repairToken, "bond_restore_persist_failed")
                return
            }
            recoveryStore.update { state ->
                state.bondRemovalPending(deviceId)
            }
            environment.trace("bond_repair_remove_requested id=$deviceId")
            // The removeBond result is only traced. The wait that follows polls for up to 3000 ms
            // for UNBONDED whatever the result, and its outcome string becomes removeOutcome for
            // the create.
            val requested = removeBond(device)
            environment.trace(
                "bond_repair_remove_result id=$deviceId accepted=$requested",
            )
            waitForState(
                device = device,
                adapter = adapter,
                deviceId = deviceId,
                name = name,
                repairToken = repairToken,
                target = F01BondRepairPolicy.WaitTarget.UNBONDED,
                deadlineMs = System.currentTimeMillis() + 3000L,
            ) { outcome ->
                requestCreate(device, adapter, deviceId, name, repairToken, outcome)
            }
        } else {
            // Any state other than BONDED (NONE, BONDING or UNKNOWN) skips removal and goes
            // straight to create.
            requestCreate(device, adapter, deviceId, name, repairToken, "not_bonded")
        }
    }

    /**
     * Synchronized serialises create calls arriving from retries, wait callbacks and the resume
     * path on this instance.
     */
    @Synchronized
    private fun requestCreate(
        device: BluetoothDevice,
        adapter: BluetoothAdapter,
        deviceId: String,
        name: String,
        repairToken: Long,
        removeOutcome: String,
        createAttempt: Int = 1,
    ) {
        if (!canContinue(deviceId, repairToken, "create")) {
            return
        }
        val snapshot = recoveryStore.snapshot()
        // BOND_CREATE_REQUESTED is not listed, so once a create is registered, a second create for
        // the same obligation is skipped.
        val obligationValid =
            snapshot.phase == F01Gatt133RecoveryState.Phase.BOND_REPAIR_PENDING ||
                snapshot.phase ==
                F01Gatt133RecoveryState.Phase.BOND_REMOVAL_PENDING ||
                snapshot.phase ==
                F01Gatt133RecoveryState.Phase.BLOCKED_BOND_RESTORE_REQUIRED
        if (
            !snapshot.isTarget(deviceId) || !obligationValid
        ) {
            environment.trace(
                "bond_repair_create_skip id=$deviceId phase=${snapshot.phase} attempt=$createAttempt",
            )
            return
        }
        // If the adapter is off, there is no retry here. If a restore is owed, the adapter-on and
        // prerequisites hooks start it again.
        if (!isAdapterEnabled(adapter, deviceId, "create")) {
            environment.trace(
                "bond_repair_create_deferred id=$deviceId " +
                    "reason=bluetooth_off attempt=$createAttempt",
            )
            return
        }
        val accepted = createBond(device)
        val observed = observedState(device)
        // A create counts as started if it was accepted or the device already reports BONDING or
        // BONDED. For example, createBond returning false while the state reads BONDING still
        // proceeds.
        val createStartRegistered = accepted ||
            observed == F01BondRepairPolicy.ObservedState.BONDING ||
            observed == F01BondRepairPolicy.ObservedState.BONDED
        environment.trace(
            "bond_repair_create_requested id=$deviceId remove=$removeOutcome accepted=$accepted observed=$observed attempt=$createAttempt",
        )
        if (!createStartRegistered) {
            handleRejectedCreate(
                device = device,
                adapter = adapter,
                deviceId = deviceId,
                name = name,
                repairToken = repairToken,
                removeOutcome = removeOutcome,
                createAttempt = createAttempt,
            )
            return
        }
        // The marker is cleared only after a registered create, so a crash before this point
        // leaves it for the startup restore.
        val markerCleared = environment.clearPendingBondRestoreDeviceId(deviceId)
        environment.trace(
            "bond_repair_restore_marker_clear id=$deviceId success=$markerCleared",
        )
        recoveryStore.update { state ->
            state.bondCreateRequested(deviceId)
        }
        // Waits up to 1200 ms for the bond to start, then finish hands the outcome to the
        // reconnect.
        waitForState(
            device = device,
            adapter = adapter,
            deviceId = deviceId,
            name = name,
            repairToken = repairToken,
            target = F01BondRepairPolicy.WaitTarget.BOND_START,
            deadlineMs = System.currentTimeMillis() + 1200L,
        ) { outcome ->
            finish(adapter, deviceId, name, repairToken, outcome)
        }
    }

    /**
     * Attempt 1 failing queues attempt 2 after 400 ms, and attempt 2 queues attempt 3. When
     * attempt 3 fails, nextAttempt is 4, so at most three createBond calls are made. Each retry
     * re-runs the checks in requestCreate, so a cancel in between stops it.
     */
    private fun handleRejectedCreate(
        device: BluetoothDevice,
        adapter: BluetoothAdapter,
        deviceId: String,
        name: String,
        repairToken: Long,
        removeOutcome: String,
        createAttempt: Int,
    ) {
        val nextAttempt = createAttempt + 1
        if (nextAttempt <= 3) {
            environment.scheduler().schedule({
                requestCreate(
                    device = device,
                    adapter = adapter,
                    deviceId = deviceId,
                    name = name,
                    repairToken = repairToken,
                    removeOutcome = removeOutcome,
                    createAttempt = nextAttempt,
                )
            }, 400L, TimeUnit.MILLISECONDS)
            return
        }
        environment.setAutoReconnectPending(false)

        /*
         * While a bond restore is still owed, exhausting the create retries
         * blocks the restore and reports it; any other phase aborts the repair.
         */
        val afterRemoveChain = recoveryStore.snapshot()
        if (
            afterRemoveChain.phase !=
            F01Gatt133RecoveryState.Phase.BOND_REMOVAL_PENDING &&
            afterRemoveChain.phase !=
            F01Gatt133RecoveryState.Phase.BLOCKED_BOND_RESTORE_REQUIRED
        ) {
            abort(deviceId, repairToken, "bond_create_rejected")
        } else {
            // The persisted marker is left in place here, because it is cleared only after a
            // registered create.
            recoveryStore.update { state ->
                state.bondRestoreBlocked(deviceId)
            }
            environment.reportFailure(
                deviceId,
                "bond_repair_restore",
                "bond_create_rejected",
            )
        }
        environment.trace(
            "bond_repair_create_exhausted id=$deviceId attempts=$createAttempt",
        )
    }

    /**
     * Polls the bond state every 120 ms until the policy says to advance. The deadline is absolute
     * and shared by every poll, so a 3000 ms wait makes about 25 polls. Each poll re-checks
     * canContinue, so a stale token ends the chain silently.
     */
    private fun waitForState(
        device: BluetoothDevice,
        adapter: BluetoothAdapter,
        deviceId: String,
        name: String,
        repairToken: Long,
        target: F01BondRepairPolicy.WaitTarget,
        deadlineMs: Long,
        afterWait: (String) -> Unit,
    ) {
        if (!canContinue(deviceId, repairToken, "wait_${target.name.lowercase(Locale.ROOT)}")) {
            return
        }
        val state = observedState(device)
        val timedOut = System.currentTimeMillis() >= deadlineMs
        if (F01BondRepairPolicy.shouldAdvance(target, state, timedOut)) {
            // A timed-out UNBONDED wait yields "timeout_unbonded". Otherwise the observed state is
            // used, for example "none" or "bonding".
            val outcome = if (timedOut) {
                "timeout_${target.name.lowercase(Locale.ROOT)}"
            } else {
                state.name.lowercase(Locale.ROOT)
            }
            environment.trace(
                "bond_repair_wait_complete id=$deviceId target=$target state=$state outcome=$outcome",
            )
            afterWait(outcome)
            return
        }
        environment.scheduler().schedule({
            waitForState(
                device = device,
                adapter = adapter,
                deviceId = deviceId,
                name = name,
                repairToken = repairToken,
                target = target,
                deadlineMs = deadlineMs,
                afterWait = afterWait,
            )
        }, 120L, TimeUnit.MILLISECONDS)
    }

    /**
     * Checks run in a fixed order: token and id, target, restore shortcut, phase, readiness,
     * in-flight connect, foreground. Only the foreground check aborts and reports a failure.
     */
    private fun canContinue(
        deviceId: String,
        repairToken: Long,
        stage: String,
    ): Boolean {
        // A mismatched token means a newer schedule, cancel or startup has taken over.
        if (repairToken != attemptSequence.get() || deviceId.isBlank()) {
            environment.trace("bond_repair_skip reason=stale_or_missing_target id=$deviceId stage=$stage")
            return false
        }
        val snapshot = recoveryStore.snapshot()
        if (!snapshot.isTarget(deviceId)) {
            environment.trace(
                "bond_repair_skip reason=state_target_changed id=$deviceId stage=$stage",
            )
            return false
        }
        // An owed restore skips the phase, readiness, in-flight and foreground checks, so the bond
        // is recreated even in the background.
        if (snapshot.bondRestorationRequired && snapshot.isTarget(deviceId)) {
            return true
        }
        val activePhase =
            snapshot.phase == F01Gatt133RecoveryState.Phase.BOND_REPAIR_PENDING ||
                snapshot.phase == F01Gatt133RecoveryState.Phase.BOND_CREATE_REQUESTED
        if (!activePhase) {
            environment.trace(
                "bond_repair_skip reason=state_phase_changed id=$deviceId phase=${snapshot.phase} stage=$stage",
            )
            return false
        }
        // A ready connection makes the repair unnecessary. It returns false without abort, so no
        // failure is reported.
        if (environment.connectReady()) {
            environment.setAutoReconnectPending(false)
            environment.trace("bond_repair_skip reason=already_ready id=$deviceId stage=$stage")
            return false
        }
        // Another connection in progress takes precedence, and the repair is marked superseded
        // rather than aborted.
        val inflight = environment.connectingId()
        if (!inflight.isNullOrBlank()) {
            environment.setAutoReconnectPending(false)
            recoveryStore.update { state ->
                state.bondRepairSuperseded(deviceId)
            }
            environment.trace(
                "bond_repair_skip reason=connecting_inflight id=$deviceId inflight=$inflight stage=$stage",
            )
            return false
        }
        if (!environment.appInForeground()) {
            environment.trace("bond_repair_skip reason=not_foreground id=$deviceId stage=$stage")
            abort(deviceId, repairToken, "not_foreground")
            return false
        }
        return true
    }

    /**
     * Runs on the main thread and re-checks the token there, because a newer attempt may start
     * between posting and running.
     */
    private fun abort(
        deviceId: String,
        repairToken: Long,
        reason: String,
    ) {
        environment.postToMain {
            if (repairToken != attemptSequence.get()) {
                environment.trace(
                    "bond_repair_abort_skip reason=stale id=$deviceId trigger=$reason",
                )
                return@postToMain
            }
            val before = recoveryStore.snapshot()
            val after = recoveryStore.update { state ->
                state.bondRepairAborted(deviceId)
            }
            // A failure is reported only when this update actually moved the state into
            // BLOCKED_BOND_REPAIR_ABORTED. A repeated abort, or one against a changed state, is
            // traced instead.
            if (
                after == before ||
                after.phase !=
                F01Gatt133RecoveryState.Phase.BLOCKED_BOND_REPAIR_ABORTED
            ) {
                environment.trace(
                    "bond_repair_abort_skip reason=state_changed id=$deviceId phase=${after.phase} trigger=$reason",
                )
                return@postToMain
            }
            environment.setAutoReconnectPending(false)
            environment.reportFailure(deviceId, "bond_repair_aborted", reason)
            environment.trace("bond_repair_aborted id=$deviceId reason=$reason")
        }
    }

    /**
     * Checks canContinue before posting and again on the main thread, because state can change
     * while the block waits in the queue.
     */
    private fun finish(
        adapter: BluetoothAdapter,
        deviceId: String,
        name: String,
        repairToken: Long,
        bondOutcome: String,
    ) {
        if (!canContinue(deviceId, repairToken, "finish_before_main")) {
            return
        }
        environment.postToMain {
            if (!canContinue(deviceId, repairToken, "finish_on_main")) {
                return@postToMain
            }
            // A cancel during bond restoration clears this flag. The repair then aborts instead of
            // connecting.
            if (!recoveryStore.snapshot().resumeConnectionAfterBondRepair) {
                environment.trace(
                    "bond_repair_connect_cancelled_after_restore " +
                        "id=$deviceId outcome=$bondOutcome",
                )
                abort(deviceId, repairToken, "superseded_after_bond_restore")
                return@postToMain
            }
            environment.startRepairedConnection(adapter, deviceId, name, bondOutcome)
        }
    }

    /**
     * getRemoteDevice throws for an address it rejects. Every throwable is mapped to null with a
     * trace.
     */
    private fun remoteDevice(
        adapter: BluetoothAdapter,
        deviceId: String,
    ): BluetoothDevice? {
        return try {
            adapter.getRemoteDevice(deviceId)
        } catch (throwable: Throwable) {
            environment.trace(
                "bond_repair_prepare_failed id=$deviceId reason=${throwable.javaClass.simpleName}",
            )
            null
        }
    }

    /**
     * removeBond is looked up by reflection because it is not in the public BluetoothDevice API.
     * Only an explicit false counts as rejection, so a null or non-Boolean result counts as
     * accepted, and an exception gives false.
     */
    private fun removeBond(device: BluetoothDevice): Boolean {
        return try {
            val method = device.javaClass.getMethod("removeBond")
            (method.invoke(device) as? Boolean) != false
        } catch (throwable: Throwable) {
            environment.trace(
                "bond_remove_failed id=${safeAddress(device)} reason=${throwable.javaClass.simpleName}",
            )
            false
        }
    }

    /**
     * An existing bond counts as accepted without calling createBond.
     */
    private fun createBond(device: BluetoothDevice): Boolean {
        return try {
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                environment.trace(
                    "bond_create_skip reason=already_bonded id=${safeAddress(device)}",
                )
                return true
            }
            device.createBond()
        } catch (throwable: Throwable) {
            environment.trace(
                "bond_create_failed id=${safeAddress(device)} reason=${throwable.javaClass.simpleName}",
            )
            false
        }
    }

    /**
     * Any exception, or an unrecognised bond constant, maps to UNKNOWN, which begin treats as not
     * bonded.
     */
    private fun observedState(device: BluetoothDevice): F01BondRepairPolicy.ObservedState {
        return try {
            when (device.bondState) {
                BluetoothDevice.BOND_NONE -> F01BondRepairPolicy.ObservedState.NONE
                BluetoothDevice.BOND_BONDING -> F01BondRepairPolicy.ObservedState.BONDING
                BluetoothDevice.BOND_BONDED -> F01BondRepairPolicy.ObservedState.BONDED
                else -> F01BondRepairPolicy.ObservedState.UNKNOWN
            }
        } catch (_: Throwable) {
            F01BondRepairPolicy.ObservedState.UNKNOWN
        }
    }

    /**
     * Used only for traces. An exception reading the address yields an empty string.
     */
    private fun safeAddress(device: BluetoothDevice): String {
        return try {
            device.address?.trim().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Requires six colon-separated hex pairs, so "AABBCCDDEEFF" or a dash-separated form is
     * rejected.
     */
    private fun isBluetoothAddress(value: String): Boolean =
        BLUETOOTH_ADDRESS.matches(value)

    /**
     * An exception reading the adapter state is treated as disabled and traced with the stage.
     */
    private fun isAdapterEnabled(
        adapter: BluetoothAdapter,
        deviceId: String,
        stage: String,
    ): Boolean =
        try {
            adapter.isEnabled
        } catch (throwable: Throwable) {
            environment.trace(
                "bond_repair_adapter_check_failed id=$deviceId " +
                    "stage=$stage reason=${throwable.javaClass.simpleName}",
            )
            false
        }

    /**
     * Supplies threading, persistence and connection state. Steps run on scheduler(), while abort
     * and finish hand their final work to postToMain.
     */
    interface Environment {
        fun trace(message: String)
        fun scheduler(): ScheduledExecutorService
        fun postToMain(block: () -> Unit)
        fun bluetoothAdapter(): BluetoothAdapter?
        fun connectingId(): String?
        fun connectReady(): Boolean
        fun appInForeground(): Boolean
        fun releaseStaleGatt(reason: String)
        fun oscillationCoolingDown(): Boolean
        fun displayName(deviceId: String): String
        /**
         * loadPendingBondRestoreDeviceId, persistPendingBondRestoreDeviceId and
         * clearPendingBondRestoreDeviceId manage the marker read at startup. A false result from
         * persist blocks bond removal.
         */
        fun loadPendingBondRestoreDeviceId(): String?
        fun persistPendingBondRestoreDeviceId(deviceId: String): Boolean
        fun clearPendingBondRestoreDeviceId(deviceId: String): Boolean
        fun setAutoReconnectPending(pending: Boolean)
        fun reportFailure(deviceId: String, stage: String, reason: String)
        fun startRepairedConnection(
            adapter: BluetoothAdapter,
            deviceId: String,
            name: String,
            bondOutcome: String,
        )
    }

    private companion object {
        /**
         * Anchored pattern with a case-insensitive flag, checked only against the startup marker.
         */
        val BLUETOOTH_ADDRESS = Regex(
            "(?i)^[0-9A-F]{2}(?::[0-9A-F]{2}){5}$",
        )
    }
}
