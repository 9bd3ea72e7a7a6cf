/*
 * Adapts the SDK unbind callback to the finish lambda. Success reports (true, "success", null) and
 * failure reports (false, "sdk_error", code). onResult only logs the interim value and never calls
 * finish.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.callback.status.DeviceUnbindControlCallback

/**
 * RW 解绑请求回调：成功/失败交给 finish，中间结果只记录调试日志。
 */
internal class RwBleControllerUnbindCallback(
    private val controller: RwBleController,
    private val finish: (Boolean, String, Int?) -> Unit,
) : DeviceUnbindControlCallback {
    override fun onSuccess() = finish(true, "success", null)
    override fun onFail(code: Int) = finish(false, "sdk_error", code)
    override fun onResult(data: Int?) {
        controller.emitDebugLog(
            "rw_maintenance_result",
            mapOf(
                "operation" to "unbind",
                "result" to data,
            ),
        )
    }
}
