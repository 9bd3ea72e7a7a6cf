/*
 * Collects a firmware version for a thread that waits on latch. A result fills the rawFields and
 * version refs, a failure fills errorCode, and either one counts the latch down. onSuccess only
 * logs, so the waiting thread wakes only through onResult or onFail.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.FirmVersionBean
import com.example.blesdk.callback.data.FirmwareCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class FirmwareVersionCallback(
    private val rawFields: Ref.ObjectRef<Map<String, Any?>>,
    private val controller: RwBleController,
    private val version: Ref.ObjectRef<String>,
    private val latch: CountDownLatch,
    private val errorCode: Ref.ObjectRef<Any?>
) : FirmwareCallback {

    override fun onResult(data: FirmVersionBean?) {
        rawFields.element = controller.firmwareVersionRawMap(data)
        version.element = controller.resolvedFirmwareVersion(data)
        controller.emitDebugLog(
            "rw_firmware_result",
            mapOf(
                "source" to "sync_get",
                "version" to version.element,
                "raw" to rawFields.element
            )
        )
        // The count-down comes after both refs are written, so a thread returning from await sees
        // them, because CountDownLatch orders countDown before await returns.
        latch.countDown()
    }

    override fun onFail(code: Int) {
        controller.emitDebugLog(
            "rw_firmware_failed",
            mapOf("source" to "sync_get", "errorCode" to code)
        )
        // errorCode is set before the count-down for the same visibility reason.
        errorCode.element = code
        latch.countDown()
    }

    override fun onSuccess() {
        controller.emitDebugLog(
            "rw_firmware_command_success",
            mapOf("source" to "sync_get")
        )
    }
}
