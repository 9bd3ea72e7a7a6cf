/*
 * Passes a factory reset's outcome to finish as (ok, reason, error code), while intermediate
 * results are only logged.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.callback.status.DeviceControlCallback

class FactoryResetCallback(
    private val controller: RwBleController,
    private val finish: (Boolean, String, Int?) -> Unit
) : DeviceControlCallback {

    override fun onResult(data: Int?) {
        controller.emitDebugLog(
            "rw_maintenance_result",
            mapOf("operation" to "factory_reset", "result" to data)
        )
    }

    override fun onFail(code: Int) {
        // The SDK code goes in the third argument, and success passes null there.
        finish(false, "sdk_error", code)
    }

    override fun onSuccess() {
        finish(true, "success", null)
    }
}
