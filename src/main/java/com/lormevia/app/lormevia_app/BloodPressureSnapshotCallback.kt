/*
 * Passes the device's blood pressure reply, tagged "blood_pressure", to
 * RwBleController.getAutoDetectSnapshotAccept together with the shared result map and latch.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.callback.data.TimedBloodPressureCallback

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

internal class BloodPressureSnapshotCallback(
    private val result: ConcurrentHashMap<String, Map<String, Any?>>,
    private val controller: RwBleController,
    private val latch: CountDownLatch,
) : TimedBloodPressureCallback {

    override fun onResult(data: DrinkReminderBean?) {
        RwBleController.getAutoDetectSnapshotAccept(result, controller, latch, "blood_pressure", data)
    }

    /**
     * A failure adds nothing to the result map but still counts down, so the waiting caller is
     * released.
     */
    override fun onFail(errorCode: Int) {
        latch.countDown()
    }

    override fun onSuccess() {}
}
