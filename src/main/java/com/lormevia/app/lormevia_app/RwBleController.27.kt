package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.example.blesdk.callback.data.FirmwareCallback
import com.example.blesdk.callback.data.PowerCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// This file shows one part of the RwBleController class: the firmware-request and
// battery-request handling, including the synchronous battery read and its retries.
// Members used here but declared in other parts of the class:
//   fun applyBatterySnapshot(state: RwDeviceState, rawBattery: Int?, charging: Boolean, source: String): Boolean
//   fun recordBatteryRawSnapshot(rawBattery: Int?, rawPowerStatus: Int?, source: String, errorCode: Int?)
//   fun emitDebugLog(message: String, data: Map<String, Any?>)
//   fun connectedState(): RwDeviceState?
//   private fun requestFirmwareVersionAsync(attempt: Int)
//   fun startBatteryAsyncAttemptTimeout(token: Int, completed: AtomicBoolean, attempt: Int, callbackRef: Ref.ObjectRef<PowerCallback>)
//   private fun buildBatteryReturn(current: RwDeviceState?, rawBattery: Int?, rawPowerStatus: Int?, charging: Boolean, errorCode: Int?, source: String): Map<String, Any?>
//   private fun batteryRetryDelayMs(attempt: Int): Long
// The SDK callbacks GetBatteryCallback, FindRingCallback and StartBatteryAsyncAttemptCallback
// are declared elsewhere as well.
class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val firmwareRequestLock = Any()
    private val batteryRequestLock = Any()
    private val firmwareDiagnostics = FirmwareDiagnosticsTracker()

    private var currentDeviceId: String? = null
    private var currentDevice: BleDevice? = null

    @Volatile
    private var transportConnected = false

    @Volatile
    private var postConnectFirmwareSeen = false

    @Volatile
    private var batteryRequestInFlight = false

    @Volatile
    private var batteryRetryAttempt = 0

    @Volatile
    private var batteryRequestToken = 0

    @Volatile
    private var activeBatteryCallback: PowerCallback? = null

    @Volatile
    private var lastBatteryRequestAtMs: Long = 0L

    @Volatile
    private var firmwareRequestInFlight = false

    @Volatile
    private var firmwareRequestToken = 0

    @Volatile
    private var activeFirmwareCallback: FirmwareCallback? = null

    // Completes a firmware request once and schedules a single retry after a failed first attempt.
    internal fun requestFirmwareVersionAsyncFinish(
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<FirmwareCallback>,
        token: Ref.IntRef,
        attempt: Int,
        requestId: String,
        reason: String
    ) {
        // Either the SDK result or the timeout can reach this first. The compare-and-set lets only
        // one of them dispose the callback and log the outcome.
        if (!completed.compareAndSet(false, true)) {
            return
        }
        runCatching { DHBleSdk.dispose(callbackRef.element) }
        synchronized(firmwareRequestLock) {
            // The token check stops a finish from an older request clearing the in-flight flag of
            // a newer one.
            if (token.element == firmwareRequestToken) {
                firmwareRequestInFlight = false
                if (activeFirmwareCallback === callbackRef.element) {
                    activeFirmwareCallback = null
                }
            }
        }
        emitDebugLog(
            "rw_firmware_request_done",
            mapOf(
                "token" to token.element,
                "attempt" to attempt,
                "reason" to reason,
                "id" to requestId
            )
        )
        if (reason != "result") {
            firmwareDiagnostics.markFailure(requestId, "rw_sdk_async", reason)
            emitDebugLog(
                "rw_firmware_diagnostics_failure",
                mapOf(
                    "id" to requestId,
                    "attempt" to attempt,
                    "reason" to reason,
                    "snapshot" to firmwareDiagnostics.snapshot(requestId)
                )
            )
            // Only the first failure is retried, so there are at most two attempts.
            if (attempt == 1) {
                mainHandler.postDelayed({
                    // By the time the 800 ms delay has passed, the link may have dropped, another
                    // device may be connected, or firmware may already have arrived. In any of
                    // those cases the retry is skipped.
                    if (!transportConnected) {
                        return@postDelayed
                    }
                    val current = connectedState()
                    if (current?.id != requestId || postConnectFirmwareSeen) {
                        return@postDelayed
                    }
                    emitDebugLog(
                        "rw_firmware_diagnostics_retry",
                        mapOf(
                            "id" to requestId,
                            "attempt" to 2,
                            "previousReason" to reason
                        )
                    )
                    requestFirmwareVersionAsync(attempt = 2)
                }, 800L)
            }
        }
    }

    internal fun requestFirmwareVersionAsyncTimeout(
        token: Ref.IntRef,
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<FirmwareCallback>,
        attempt: Int,
        requestId: String
    ) {
        // A timeout for a request that has already finished or been replaced does nothing.
        if (isFirmwareRequestCurrent(token.element)) {
            requestFirmwareVersionAsyncFinish(completed, callbackRef, token, attempt, requestId, "timeout")
        }
    }

    internal fun isFirmwareRequestCurrent(token: Int): Boolean = synchronized(firmwareRequestLock) {
        firmwareRequestInFlight && token == firmwareRequestToken
    }

    fun getBattery(): Map<String, Any?> {
        // A null token means an async battery request still held the slot after the wait. In that
        // case the cached state is returned without querying the ring.
        val requestToken = reserveBatteryRequestForSync()
        if (requestToken == null) {
            val current = connectedState()
            val requestId = current?.id ?: currentDeviceId.orEmpty()
            emitDebugLog(
                "rw_get_battery_sync_coalesced",
                mapOf(
                    "reason" to "async_request_in_flight",
                    "batteryPercent" to current?.batteryPercent,
                    "id" to requestId
                )
            )
            return buildBatteryReturn(current, null, null, false, null, source = "sync_get_coalesced")
        }
        var lastCompleted = false
        var validBattery = false
        var rawBattery: Int? = null
        var rawPowerStatus: Int? = null
        var charging = false
        var errorCode: Int? = null
        try {
            // Worst case is three waits of 1,800 ms plus the retry delays for attempts 1 and 2.
            // This comes on top of up to 3,200 ms spent reserving. The calling thread is blocked
            // for all of it.
            for (attempt in 1..3) {
                val attemptBattery = Ref.ObjectRef<Int?>()
                val attemptPowerStatus = Ref.ObjectRef<Int?>()
                val attemptCharging = Ref.BooleanRef()
                val attemptErrorCode = Ref.ObjectRef<Int?>()
                val latch = CountDownLatch(1)
                val callback = GetBatteryCallback(
                    attemptBattery,
                    attemptPowerStatus,
                    attemptCharging,
                    this,
                    attempt,
                    latch,
                    attemptErrorCode
                )
                try {
                    DHBleSdk.subscribeData(callback)
                    DHBleSdk.getPowerJL()
                    val completed = latch.await(1800L, TimeUnit.MILLISECONDS)
                    lastCompleted = completed
                    if (!completed) {
                        recordBatteryRawSnapshot(
                            rawBattery = null,
                            rawPowerStatus = null,
                            source = "sync_get_attempt_$attempt",
                            errorCode = null
                        )
                        emitDebugLog(
                            "rw_get_battery_timeout",
                            mapOf(
                                "attempt" to attempt,
                                "timeoutMs" to 1800L,
                                "source" to "sync_get"
                            )
                        )
                    }
                } finally {
                    // The callback is disposed even when the wait times out or throws. This stops
                    // a late reply from writing into this attempt's refs.
                    runCatching { DHBleSdk.dispose(callback) }
                }
                rawBattery = attemptBattery.element
                rawPowerStatus = attemptPowerStatus.element
                charging = attemptCharging.element
                errorCode = attemptErrorCode.element
                // A null reading, or one outside 0 to 100, counts as invalid and leads to another
                // attempt.
                validBattery = rawBattery in 0..100
                // A snapshot is applied whenever either raw value arrived, even if the battery
                // value itself is invalid.
                if (rawBattery != null || rawPowerStatus != null) {
                    connectedState()?.let {
                        applyBatterySnapshot(it, rawBattery, charging, "sync_get_attempt_$attempt")
                    }
                }
                emitDebugLog(
                    "rw_get_battery_wait_done",
                    mapOf(
                        "attempt" to attempt,
                        "completed" to lastCompleted,
                        "validBattery" to validBattery,
                        "hasBattery" to (rawBattery != null),
                        "errorCode" to attemptErrorCode.element,
                        "source" to "sync_get"
                    )
                )
                if (validBattery) break
                if (attempt < 3) {
                    Thread.sleep(batteryRetryDelayMs(attempt))
                }
            }
        } finally {
            // The slot is released even if the loop throws. Otherwise later async requests would
            // keep coalescing.
            releaseBatteryRequest(requestToken)
        }
        val current = connectedState()
        // The percent stored in the connected state wins over this call's raw reading. The raw
        // value is used only when there is no connected state.
        val effectiveBattery = current?.let { state ->
            state.batteryPercent
        } ?: rawBattery?.takeIf { it in 0..100 }
        val requestId = current?.id ?: currentDeviceId.orEmpty()
        emitDebugLog(
            "rw_get_battery_return",
            mapOf(
                "completed" to lastCompleted,
                "validBattery" to validBattery,
                "errorCode" to errorCode,
                "rawBattery" to rawBattery,
                "rawPowerStatus" to rawPowerStatus,
                "effectiveBattery" to effectiveBattery,
                "charging" to (current?.batteryCharging ?: charging),
                "id" to requestId,
                "addressHint" to (current?.addressHint ?: currentDevice?.bleMac.orEmpty()),
                "bleMac" to (current?.bleMac ?: currentDevice?.bleMac.orEmpty()),
                "bleDeviceId" to (current?.bleDeviceId ?: currentDevice?.bleDeviceId.orEmpty()),
                "rawDataFlag" to (current?.rawDataFlag ?: currentDevice?.rawDataFlag.orEmpty())
            )
        )
        return buildBatteryReturn(current, rawBattery, rawPowerStatus, charging, errorCode, source = "sync_get")
    }

    fun findRing(): Boolean {
        return try {
            val latch = CountDownLatch(1)
            val success = Ref.BooleanRef()
            val callback = FindRingCallback(success, latch)
            DHBleSdk.subscribeData(callback)
            DHBleSdk.controlFindDeviceJL()
            latch.await(1200L, TimeUnit.MILLISECONDS)
            // If the latch times out, this stays false and no error is logged.
            success.element
        } catch (error: Exception) {
            Log.e("RwBleController", "findRing failed", error)
            false
        }
    }

    private fun requestBatteryAsync() {
        val requestId: Int
        val now = System.currentTimeMillis()
        synchronized(batteryRequestLock) {
            // A request already in flight absorbs this call. Its result is the one that gets
            // applied.
            if (batteryRequestInFlight) {
                emitDebugLog(
                    "rw_battery_request_coalesced",
                    mapOf(
                        "ageMs" to (now - lastBatteryRequestAtMs),
                        "token" to batteryRequestToken,
                        "batteryRetryAttempt" to batteryRetryAttempt
                    )
                )
                return
            }
            batteryRequestInFlight = true
            // Attempt 0 means reserved but not started. startBatteryAsyncAttempt then sets it to
            // 1.
            batteryRetryAttempt = 0
            batteryRequestToken += 1
            requestId = batteryRequestToken
            lastBatteryRequestAtMs = now
        }
        // This is started outside the lock, so the SDK calls never run while the lock is held.
        startBatteryAsyncAttempt(requestId, attempt = 1)
    }

    // Waits for a running async battery request to end, then claims a new token; null once the wait times out.
    private fun reserveBatteryRequestForSync(): Int? {
        // The 3,200 ms wait is slightly longer than the 3,000 ms timeout of one async attempt, so
        // a single pending attempt normally ends inside the wait. If that attempt schedules a
        // retry, the flag stays set and this returns null.
        val deadline = System.currentTimeMillis() + 3_200L
        while (true) {
            val now = System.currentTimeMillis()
            // The in-flight check runs under the lock before the deadline test, so one last check
            // is made even after time runs out.
            synchronized(batteryRequestLock) {
                if (!batteryRequestInFlight) {
                    batteryRequestInFlight = true
                    batteryRetryAttempt = 0
                    batteryRequestToken += 1
                    lastBatteryRequestAtMs = now
                    // The new token marks this sync call as the owner of the slot. An async finish
                    // carrying an older token can no longer clear the flag.
                    return batteryRequestToken
                }
            }
            if (now >= deadline) {
                return null
            }
            Thread.sleep(120L)
        }
    }

    private fun releaseBatteryRequest(token: Int) {
        synchronized(batteryRequestLock) {
            // Only the holder of the latest token may clear the flag. A late release from an
            // earlier request leaves a newer request marked in flight.
            if (token == batteryRequestToken) {
                batteryRequestInFlight = false
                batteryRetryAttempt = 0
            }
        }
    }

    private fun isBatteryRequestCurrent(token: Int): Boolean = synchronized(batteryRequestLock) {
        batteryRequestInFlight && token == batteryRequestToken
    }

    private fun startBatteryAsyncAttempt(token: Int, attempt: Int) {
        // A scheduled retry can fire after its request was released or replaced. In that case
        // nothing is sent.
        if (!isBatteryRequestCurrent(token)) return
        synchronized(batteryRequestLock) {
            if (token == batteryRequestToken) {
                batteryRetryAttempt = attempt
                lastBatteryRequestAtMs = System.currentTimeMillis()
            }
        }
        emitDebugLog(
            "rw_battery_request_start",
            mapOf(
                "token" to token,
                "attempt" to attempt,
                "source" to "async_request"
            )
        )
        val completed = AtomicBoolean(false)
        val callbackRef = Ref.ObjectRef<PowerCallback>()
        callbackRef.element = StartBatteryAsyncAttemptCallback(completed, this, attempt, token, callbackRef)
        try {
            synchronized(batteryRequestLock) {
                // Only the current request may publish its callback as the active one.
                if (token == batteryRequestToken) {
                    activeBatteryCallback = callbackRef.element
                }
            }
            DHBleSdk.subscribeData(callbackRef.element)
            DHBleSdk.getPowerJL()
            // If no reply ends the attempt within 3 s, this timeout handles it.
            mainHandler.postDelayed({
                startBatteryAsyncAttemptTimeout(token, completed, attempt, callbackRef)
            }, 3_000L)
        } catch (error: Exception) {
            recordBatteryRawSnapshot(
                rawBattery = null,
                rawPowerStatus = null,
                source = "async_request_attempt_$attempt",
                errorCode = null
            )
            emitDebugLog(
                "rw_battery_request_exception",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "error" to (error.message ?: error.javaClass.simpleName)
                )
            )
            Log.e("RwBleController", "requestBatteryAsync failed", error)
            // An exception counts as a failed attempt, so it goes through the same retry path as a
            // timeout.
            startBatteryAsyncAttemptFinishAttempt(token, attempt, completed, callbackRef, false, "exception")
        }
    }

    private fun startBatteryAsyncAttemptDisposeOnce(
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<PowerCallback>
    ) {
        // Whichever of the reply or the timeout comes second finds the flag already set and
        // disposes nothing.
        if (completed.compareAndSet(false, true)) {
            runCatching { DHBleSdk.dispose(callbackRef.element) }
            synchronized(batteryRequestLock) {
                // The identity check keeps a newer attempt's callback registered as active.
                if (activeBatteryCallback === callbackRef.element) {
                    activeBatteryCallback = null
                }
            }
        }
    }

    // Ends one battery attempt; failed attempts are retried until the third one gives up.
    internal fun startBatteryAsyncAttemptFinishAttempt(
        token: Int,
        attempt: Int,
        completed: AtomicBoolean,
        callbackRef: Ref.ObjectRef<PowerCallback>,
        success: Boolean,
        reason: String
    ) {
        // The callback is disposed before the staleness check, so stale attempts are cleaned up
        // too.
        startBatteryAsyncAttemptDisposeOnce(completed, callbackRef)
        if (!isBatteryRequestCurrent(token)) {
            emitDebugLog(
                "rw_battery_request_stale_result",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "reason" to reason
                )
            )
            return
        }
        if (success) {
            releaseBatteryRequest(token)
            emitDebugLog(
                "rw_battery_request_done",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "source" to "async_request"
                )
            )
            return
        }
        // Attempt 1 retries as 2, attempt 2 as 3, and attempt 3 releases the slot without a
        // result.
        if (attempt < 3) {
            val nextAttempt = attempt + 1
            val delayMs = batteryRetryDelayMs(attempt)
            emitDebugLog(
                "rw_battery_retry_scheduled",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "nextAttempt" to nextAttempt,
                    "delayMs" to delayMs,
                    "reason" to reason
                )
            )
            mainHandler.postDelayed({
                // The request may have been released or replaced during the delay, so currency is
                // checked again here.
                if (isBatteryRequestCurrent(token)) {
                    startBatteryAsyncAttempt(token, nextAttempt)
                }
            }, delayMs)
        } else {
            releaseBatteryRequest(token)
            emitDebugLog(
                "rw_battery_retry_give_up",
                mapOf(
                    "token" to token,
                    "attempt" to attempt,
                    "reason" to reason
                )
            )
        }
    }

}
