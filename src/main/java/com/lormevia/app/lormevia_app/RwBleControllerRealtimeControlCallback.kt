/*
 * Receives the SDK's answer to a realtime measurement start request for whoever waits on
 * startLatch. onSuccess and onResult set startAccepted, while onFail sets startRejected and
 * startErrorCode. Every path counts the latch down so the waiter can then read those flags. On
 * failure it also removes publicType from the controller's active and first-sample maps, posts
 * callback disposal to the main handler, and reports a "failed" state for type.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.callback.status.HealthDataControlCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * RW 实时测量控制回调：记录启动是否被接受并释放等待锁存器；
 * 失败时清理该测量的实时状态并上报失败。
 */
internal class RwBleControllerRealtimeControlCallback(
    private val startAccepted: AtomicBoolean,
    private val startLatch: CountDownLatch,
    private val controller: RwBleController,
    private val publicType: String,
    private val key: Byte,
    private val startRejected: AtomicBoolean,
    private val startErrorCode: AtomicInteger,
    private val type: String,
) : HealthDataControlCallback {
    override fun onSuccess() {
        // The flag is set before countDown so a waiter released by the latch sees the acceptance.
        startAccepted.set(true)
        startLatch.countDown()
        controller.emitDebugLog(
            "rw_realtime_control_success",
            mapOf(
                "measurement" to publicType,
                "key" to key,
            ),
        )
    }

    override fun onResult(data: Int?) {
        startAccepted.set(true)
        startLatch.countDown()
        controller.emitDebugLog(
            "rw_realtime_control_result",
            mapOf(
                "measurement" to publicType,
                "key" to key,
                "resultCode" to data,
            ),
        )
        // The numeric result is sent under the "blood_pressure_progress" event name for whichever
        // publicType this callback was created with.
        controller.sendEvent(
            "blood_pressure_progress",
            mapOf(
                "measurement" to publicType,
                "vendor" to "rw",
                "source" to "rw",
                "resultCode" to data,
            ),
        )
    }

    override fun onFail(errorCode: Int) {
        // The rejection and error code are written before countDown so the released waiter can
        // read them.
        startRejected.set(true)
        startErrorCode.set(errorCode)
        startLatch.countDown()
        controller.activeRealtimeMeasurements.remove(publicType)
        controller.realtimeFirstSampleSeen.remove(publicType)
        // Disposal is posted rather than run inline, so it happens later on the mainHandler's
        // thread.
        controller.mainHandler.post {
            controller.disposeRealtimeCallbacks(publicType)
        }
        controller.emitDebugLog(
            "rw_realtime_control_failed",
            mapOf(
                "measurement" to publicType,
                "key" to key,
                "errorCode" to errorCode,
            ),
        )
        controller.sendMeasurementState(
            type,
            "failed",
            mapOf("reason" to "failed", "error" to errorCode),
        )
    }
}
