/*
 * Hands the device's stress reply, tagged "stress", to RwBleController.getAutoDetectSnapshotAccept
 * together with the shared result map and latch.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.callback.data.TimedStressCallback

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

internal class StressSnapshotCallback(
    private val result: ConcurrentHashMap<String, Map<String, Any?>>,
    private val controller: RwBleController,
    private val latch: CountDownLatch,
) : TimedStressCallback {
    override fun onResult(data: DrinkReminderBean?) {
        RwBleController.getAutoDetectSnapshotAccept(result, controller, latch, "stress", data)
    }

    /**
     * Failure stores nothing under stress, but the latch is still counted down so the waiting
     * caller continues.
     */
    override fun onFail(errorCode: Int) {
        latch.countDown()
    }

    override fun onSuccess() {}
}
