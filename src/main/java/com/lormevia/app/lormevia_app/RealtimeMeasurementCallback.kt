/*
 * Turns SDK health broadcasts into controller health-data events. It switches on the numeric
 * dataType and reads the last entry of the matching part data. For the streaming kinds it adds the
 * kind name to the shared realtimeFirstSampleSeen set. For HRV and blood pressure it removes
 * publicType from the active and first-sample sets, posts disposal of its callbacks to the main
 * handler and sends a stopped state. dataType values without a branch are ignored.
 */
package com.lormevia.app.lormevia_app

import com.example.blesdk.bean.sync.HealthDataSyncBean
import com.example.blesdk.callback.data.HealthDataBroCallback

class RealtimeMeasurementCallback(
    private val controller: RwBleController,
    private val publicType: String,
    private val type: String
) : HealthDataBroCallback {

    override fun onResult(data: HealthDataSyncBean?) {
        // A null broadcast is dropped without any event.
        if (data == null) return
        when (data.dataType) {
            // 连续心率：每个有效样本都推送；HRV（13）与血压（4）收到结果后以 stopped+completed 结束
            1 -> {
                // Only the last entry of the list is sent; an empty list or a null hr returns
                // early.
                val bpm = data.hrPartData.lastOrNull()?.hr ?: return
                if (bpm <= 0) return
                // The set key here is the literal kind name, while the completing branches remove
                // publicType.
                controller.realtimeFirstSampleSeen.add("heart_rate")
                controller.sendHealthData(
                    "heart_rate",
                    mapOf("bpm" to bpm, "realtime" to true)
                )
            }
            3 -> {
                val spo2 = data.boPartData.lastOrNull()?.bo ?: return
                if (spo2 <= 0) return
                controller.realtimeFirstSampleSeen.add("spo2")
                controller.sendHealthData(
                    "spo2",
                    mapOf("percent" to spo2, "realtime" to true)
                )
            }
            13 -> {
                // The HRV value is read from the hr field of hrPartData and is sent under both the
                // value key and the hrv key.
                val hrv = data.hrPartData.lastOrNull()?.hr ?: return
                if (hrv <= 0) return
                controller.sendHealthData(
                    "hrv",
                    mapOf("value" to hrv, "hrv" to hrv, "realtime" to true)
                )
                controller.activeRealtimeMeasurements.remove(publicType)
                controller.realtimeFirstSampleSeen.remove(publicType)
                // The disposal is posted, so it runs on the main handler after this call returns
                // instead of inside this callback's own onResult.
                controller.mainHandler.post { controller.disposeRealtimeCallbacks(publicType) }
                controller.sendMeasurementState(type, "stopped", mapOf("reason" to "completed"))
            }
            4 -> {
                val bpPart = data.bpPartData.lastOrNull() ?: return
                // Both pressures must be positive. For example, sp 120 with dp 0 is dropped, and
                // the measurement stays active.
                if (bpPart.dp <= 0 || bpPart.sp <= 0) return
                controller.sendHealthData(
                    "blood_pressure",
                    mapOf(
                        "systolic" to bpPart.sp,
                        "diastolic" to bpPart.dp,
                        "realtime" to true
                    )
                )
                controller.activeRealtimeMeasurements.remove(publicType)
                controller.realtimeFirstSampleSeen.remove(publicType)
                controller.mainHandler.post { controller.disposeRealtimeCallbacks(publicType) }
                controller.sendMeasurementState(type, "stopped", mapOf("reason" to "completed"))
            }
            8 -> {
                val stress = data.pressurePartData.lastOrNull()?.pressure ?: return
                // A stress score of zero is sent; only a negative score is dropped.
                if (stress < 0) return
                controller.realtimeFirstSampleSeen.add("emotion_stress")
                controller.sendHealthData(
                    "emotion_stress",
                    mapOf("score" to stress, "realtime" to true)
                )
            }
            9 -> {
                // The blood sugar value is read from the temp field of tempPartData.
                val bs = data.tempPartData.lastOrNull()?.temp ?: return
                if (bs <= 0) return
                controller.realtimeFirstSampleSeen.add("blood_sugar")
                controller.sendHealthData(
                    "blood_sugar",
                    mapOf("value" to bs, "realtime" to true)
                )
            }
            10 -> {
                // The prayer count is one nullable object rather than a list, and a count of zero
                // passes.
                val prayer = data.muslimCountPartData?.count ?: return
                if (prayer < 0) return
                controller.realtimeFirstSampleSeen.add("muslim_count")
                controller.sendHealthData(
                    "muslim_count",
                    mapOf("count" to prayer, "realtime" to true)
                )
            }
        }
    }

    /**
     * Failures and acknowledgements are ignored, so no stopped state is sent from here.
     */
    override fun onFail(errorCode: Int) = Unit
    override fun onSuccess() = Unit
}
