/*
 * Handles the reply to one battery query attempt. It stores power level, power status and a
 * derived charging flag in Ref holders that the caller reads after waiting on the latch. It also
 * records a raw snapshot and a debug log on the controller. A result or a failure both release the
 * latch.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.PowerBean
import com.example.blesdk.callback.data.PowerCallback

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class BatteryCallback(
    private val attemptBattery: Ref.ObjectRef<Int?>,
    private val attemptPowerStatus: Ref.ObjectRef<Int?>,
    private val attemptCharging: Ref.BooleanRef,
    private val controller: RwBleController,
    private val attempt: Int,
    private val latch: CountDownLatch,
    private val attemptErrorCode: Ref.ObjectRef<Int?>,
) : PowerCallback {
    override fun onResult(data: PowerBean?) {
        attemptBattery.element = data?.power
        attemptPowerStatus.element = data?.powerStatus
        // Charging is true only for power status 1; a null bean or any other status gives false.
        attemptCharging.element = attemptPowerStatus.element == 1
        controller.recordBatteryRawSnapshot(
            attemptBattery.element,
            attemptPowerStatus.element,
            "sync_get_attempt_$attempt",
        )
        controller.emitDebugLog(
            "rw_get_battery_result",
            mapOf(
                "attempt" to attempt,
                "rawBattery" to attemptBattery.element,
                "rawPowerStatus" to attemptPowerStatus.element,
                "charging" to attemptCharging.element,
                "source" to "sync_get",
            ),
        )
        // Counting down after every write lets the thread returning from await see the values
        // already set.
        latch.countDown()
    }

    override fun onFail(errorCode: Int) {
        attemptErrorCode.element = errorCode
        controller.recordBatteryRawSnapshot(
            null,
            null,
            "sync_get_attempt_$attempt",
            errorCode,
        )
        controller.emitDebugLog(
            "rw_get_battery_failed",
            mapOf("attempt" to attempt, "errorCode" to errorCode, "source" to "sync_get"),
        )
        latch.countDown()
    }

    /**
     * This only logs that the command was accepted and does not count down, so the waiting caller
     * still depends on onResult or onFail.
     */
    override fun onSuccess() {
        controller.emitDebugLog(
            "rw_get_battery_command_success",
            mapOf("attempt" to attempt, "source" to "sync_get"),
        )
    }
}
