/*
 * Reports through a shared BooleanRef whether a find-device command succeeded, and releases the
 * caller's latch on every outcome.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.callback.status.FindDeviceControlCallback

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class FindRingCallback(
    private val ok: Ref.BooleanRef,
    private val latch: CountDownLatch,
) : FindDeviceControlCallback {
    override fun onSuccess() {
        ok.element = true
        latch.countDown()
    }

    /**
     * Any result value, including null, counts as success.
     */
    override fun onResult(data: Int?) {
        ok.element = true
        latch.countDown()
    }

    override fun onFail(errorCode: Int) {
        ok.element = false
        latch.countDown()
    }
}
