/*
 * Routes the device's blood oxygen reply, tagged "spo2", to
 * RwBleController.getAutoDetectSnapshotAccept along with the shared result map and latch.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.callback.data.TimedBloodOxygenCallback

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

internal class Spo2SnapshotCallback(
    private val result: ConcurrentHashMap<String, Map<String, Any?>>,
    private val controller: RwBleController,
    private val latch: CountDownLatch,
) : TimedBloodOxygenCallback {
    override fun onResult(data: DrinkReminderBean?) {
        RwBleController.getAutoDetectSnapshotAccept(result, controller, latch, "spo2", data)
    }

    /**
     * A failure writes no spo2 entry, but counting down still releases the thread waiting on the
     * latch.
     */
    override fun onFail(errorCode: Int) {
        latch.countDown()
    }

    override fun onSuccess() {}
}
