/*
 * Runs one health measurement at a time: a MeasurementSession wraps its DataCallback in a filter
 * over a fixed set of codes, reports the start and realtime values, and reaches onFinished at most
 * once through finish. Success comes from an ack whose value equals measureType; failure comes
 * from onFail, from finishCurrent (code 7), or from the 70-second timeout set by scheduleTimeout,
 * which also sends control action 0 (code 6). Timeouts, ack checks and finishCurrent are all
 * posted to the main looper.
 */
package com.example.blesdk.internal.obfuscated

import android.os.Handler
import android.os.Looper
import com.example.blesdk.blering.DeviceDataCallback
import com.example.blesdk.callback.data.HealthMeasurementCallback
import com.example.blesdk.callback.data.HealthMeasurementResult
import com.example.blesdk.callback.data.HealthRealtimeValue

/**
 * 健康单次测量命令辅助。
 */
internal object HealthMeasurementHelper {

    private val commandIds = intArrayOf(548, 589, 590, 591, 617, 620, 595, 561, 560)

    val mainHandler = Handler(Looper.getMainLooper())
    var currentSession: MeasurementSession? = null

    /** 发送测量控制命令，payload 为 [measureType, 0x05, action]。 */
    fun sendControlCmd(measureType: Int, action: Int) {
        val key = BleKey.BLE_KEY_APP_DATA_CONTROL
        // Only the low byte of each argument is sent, e.g. measureType 0x1FF becomes 0xFF.
        val type = (measureType and 0xFF).toByte()
        val act = action.toByte()
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlHealthDataCmdJL " + type + " " + act)
        RingBleDataManager.sendCommand(
            key, OperationType.UPDATE,
            byteArrayOf(type, 0x05, act),
            CommandKind.SET_ACK
        )
    }

    fun finishCurrent() {
        val session = currentSession
        // The session is read before posting, so the one that was current at call time is finished
        // even if currentSession changes before the post runs.
        mainHandler.post { finishSession(session) }
    }

    private fun finishSession(session: MeasurementSession?) {
        session?.finish(false, 7)
    }

    class MeasurementSession(
        val measureType: Int,
        val callback: HealthMeasurementCallback,
        val realtime: Boolean
    ) {
        var started = false
        var finished = false
        var timeoutRunnable: Runnable? = null
        val dataCallback = DataCallback()
        val filter = MeasurementFilter(dataCallback)

        fun scheduleTimeout() {
            timeoutRunnable = Runnable { onTimeout(this) }
            mainHandler.postDelayed(timeoutRunnable!!, 70_000)
        }

        fun finish(success: Boolean, failureCode: Int) {
            // The finished flag makes this idempotent: once a session ends, later timeouts, acks
            // or failures do nothing.
            if (finished) return
            finished = true
            val runnable = timeoutRunnable
            if (runnable != null) {
                mainHandler.removeCallbacks(runnable)
                timeoutRunnable = null
            }
            // Identity check so that an older session finishing late cannot unregister the
            // callback of, or clear, a newer session.
            if (currentSession === this) {
                BleResultHelper.getInstance().removeListener(dataCallback)
                currentSession = null
            }
            callback.onFinished(HealthMeasurementResult(measureType, success, failureCode))
        }

        private fun onTimeout(expected: MeasurementSession) {
            sendControlCmd(measureType, 0)
            expected.finish(false, 6)
        }

        inner class DataCallback :
            DeviceDataCallback<Any>, SyncCallbackMarker, IntValueCallback {

            override fun onSuccess() {
                // onStarted fires at most once per session, and only for realtime sessions.
                if (finished || !realtime || started) return
                started = true
                callback.onStarted()
            }

            override fun onResult(data: Any) {
                if (!finished && realtime && data is HealthRealtimeValue &&
                    data.dataType == measureType
                ) {
                    callback.onData(data)
                }
            }

            override fun onFail(failureCode: Int) {
                finish(false, failureCode)
            }

            override fun onValue(value: Int) {
                // Ack handling moves to the main thread; e.g. measureType 3 with value 3 ends in
                // success with code 0, and any other value is ignored.
                mainHandler.post { checkAck(this@MeasurementSession, value) }
            }
        }

        class MeasurementFilter(callback: DataCallback) :
            DeviceCallbackWrapper<Any>(callback) {
            // 首位为 OTA 命令码 1545，其后为测量相关命令码
            override fun getCodes() =
                intArrayOf(1545, *commandIds)
        }

        companion object {
            private fun checkAck(session: MeasurementSession, value: Int) {
                if (session.finished) return
                if (value == session.measureType) {
                    session.finish(true, 0)
                }
            }
        }
    }
}
