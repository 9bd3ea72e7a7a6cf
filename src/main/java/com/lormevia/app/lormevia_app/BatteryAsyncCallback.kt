/*
 * Handles the BLE SDK's reply to one battery read attempt for the controller. On a result or a
 * failure it records the raw values, logs a debug event tagged with token and attempt, and then
 * calls startBatteryAsyncAttemptFinishAttempt. That call receives the shared disposed flag, the
 * callback reference, a validity flag and a reason string. A result that carries any data is also
 * applied to the connected state before the finish call.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.PowerBean
import com.example.blesdk.callback.data.PowerCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class BatteryAsyncCallback(
    private val disposed: AtomicBoolean,
    private val controller: RwBleController,
    private val attempt: Int,
    private val token: Int,
    private val callback: Ref.ObjectRef<PowerCallback>
) : PowerCallback {

    override fun onResult(data: PowerBean?) {
        // Once disposed is set, a result returns before it records, logs, applies or finishes
        // anything.
        if (disposed.get()) return
        val power = data?.power
        val status = data?.powerStatus
        // Only powerStatus 1 counts as charging, so a null bean or a null status gives false.
        val charging = status == 1
        // Power is valid only when it is non-null and within 0..100 inclusive: 100 passes, while
        // 101 or -1 fail.
        val valid = power != null && power in 0..100
        controller.recordBatteryRawSnapshot(power, status, "async_request_attempt_$attempt")
        controller.emitDebugLog(
            "rw_get_battery_result",
            mapOf(
                "token" to token,
                "attempt" to attempt,
                "rawBattery" to power,
                "rawPowerStatus" to status,
                "charging" to charging,
                "validBattery" to valid,
                "source" to "async_request"
            )
        )
        // The snapshot is applied when either field arrived, even if power is null or out of
        // range, and only while connectedState() returns a state.
        if (power != null || status != null) {
            controller.connectedState()?.let { state ->
                controller.applyBatterySnapshot(
                    state,
                    power,
                    charging,
                    "async_request_attempt_$attempt"
                )
            }
        }
        // The reason only tells a missing power (empty_result) apart from any other value
        // (invalid_raw_battery), and it is passed even when valid is true.
        controller.startBatteryAsyncAttemptFinishAttempt(
            token, attempt, disposed,
            callback,
            valid, if (power == null) "empty_result" else "invalid_raw_battery"
        )
    }

    override fun onFail(errorCode: Int) {
        if (disposed.get()) return
        // A failure records null power and status plus the error code, under the same source tag
        // that the result path uses.
        controller.recordBatteryRawSnapshot(null, null, "async_request_attempt_$attempt", errorCode)
        controller.emitDebugLog(
            "rw_get_battery_failed",
            mapOf(
                "token" to token,
                "attempt" to attempt,
                "errorCode" to errorCode,
                "source" to "async_request"
            )
        )
        controller.startBatteryAsyncAttemptFinishAttempt(
            token, attempt, disposed,
            callback,
            false, "sdk_fail_$errorCode"
        )
    }

    /**
     * Unlike the other two replies, this one does not check disposed and only logs the command
     * acknowledgement.
     */
    override fun onSuccess() {
        controller.emitDebugLog(
            "rw_get_battery_command_success",
            mapOf(
                "token" to token,
                "attempt" to attempt,
                "source" to "async_request"
            )
        )
    }
}
