/*
 * Handles the reply to one async firmware version attempt. A reply is dropped once finished is
 * set, or when token.element is no longer the controller's current firmware request. A result is
 * resolved, logged and applied to the connected state. Both a result and a failure then go to
 * requestFirmwareVersionAsyncFinish with the shared flag, the callback ref, the token, the
 * attempt, the device id and a reason string.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.FirmVersionBean
import com.example.blesdk.callback.data.FirmwareCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RequestFirmwareVersionCallback(
    private val finished: AtomicBoolean,
    private val controller: RwBleController,
    private val token: Ref.IntRef,
    private val callback: Ref.ObjectRef<FirmwareCallback?>,
    private val attempt: Int,
    private val requestDeviceId: String
) : FirmwareCallback {

    override fun onResult(data: FirmVersionBean?) {
        // The token is a shared IntRef read when the reply arrives, so a token changed after this
        // callback was built makes the reply stale.
        if (finished.get() || !controller.isFirmwareRequestCurrent(token.element)) return
        val raw = controller.firmwareVersionRawMap(data)
        val version = controller.resolvedFirmwareVersion(data)
        controller.emitDebugLog(
            "rw_firmware_result",
            mapOf(
                "source" to "async_request",
                "version" to version,
                "raw" to raw
            )
        )
        // applied is false when there is no connected state or when applyFirmwareSnapshot returns
        // false, and both cases finish with invalid_result.
        val applied = controller.connectedState()?.let { state ->
            controller.applyFirmwareSnapshot(state, version, "rw_sdk_async")
        } ?: false
        controller.requestFirmwareVersionAsyncFinish(
            finished, callback,
            token, attempt, requestDeviceId,
            if (applied) "result" else "invalid_result"
        )
    }

    override fun onFail(errorCode: Int) {
        if (finished.get() || !controller.isFirmwareRequestCurrent(token.element)) return
        controller.emitDebugLog(
            "rw_firmware_failed",
            mapOf(
                "source" to "rw_sdk_async",
                "attempt" to attempt,
                "errorCode" to errorCode
            )
        )
        // The reason carries the SDK code, so code 3 gives sdk_fail_3.
        controller.requestFirmwareVersionAsyncFinish(
            finished, callback,
            token, attempt, requestDeviceId,
            "sdk_fail_$errorCode"
        )
    }

    /**
     * The acknowledgement is logged even after the attempt has finished or gone stale.
     */
    override fun onSuccess() {
        controller.emitDebugLog(
            "rw_firmware_command_success",
            mapOf(
                "source" to "rw_sdk_async",
                "attempt" to attempt
            )
        )
    }
}
