/*
 * Turns the set of measurements that were active when the transport dropped into a Decision. Heart
 * rate is restarted only when both preserveHeartRateForReconnect and active.heartRate are true,
 * and every other active measurement is listed as stopped, using the string constants in field
 * order. The object keeps no state.
 */
package com.lormevia.app.lormevia_app

/**
 * 判断传输层断链后哪些实时测量需要重新启动，哪些必须作为
 * stopped_by_device 结束。
 *
 * 只有调用方要求保留且心率测量正在进行时才重启心率；
 * SpO2/BP/Temperature/Stress 一律停止。
 */
object F01RealtimeTransportLossPolicy {
    const val HEART_RATE = "heart_rate"
    const val SPO2 = "spo2"
    const val BLOOD_PRESSURE = "blood_pressure"
    const val TEMPERATURE = "temperature"
    const val EMOTION_STRESS = "emotion_stress"

    data class ActiveMeasurements(
        val heartRate: Boolean,
        val spo2: Boolean,
        val bloodPressure: Boolean,
        val temperature: Boolean,
        val emotionStress: Boolean,
    )

    data class Decision(
        val restartHeartRate: Boolean,
        val stoppedMeasurements: List<String>,
    )

    fun decide(
        active: ActiveMeasurements,
        preserveHeartRateForReconnect: Boolean,
    ): Decision {
        /**
         * With heart rate and spo2 active and preserve true, the result is restartHeartRate true
         * and stoppedMeasurements [spo2].
         */
        val restartHeartRate = preserveHeartRateForReconnect && active.heartRate

        return Decision(
            restartHeartRate = restartHeartRate,
            // 实时心率只有在不重启时才加入停止列表。
            stoppedMeasurements = buildList {
                if (active.heartRate && !restartHeartRate) add(HEART_RATE)
                if (active.spo2) add(SPO2)
                if (active.bloodPressure) add(BLOOD_PRESSURE)
                if (active.temperature) add(TEMPERATURE)
                if (active.emotionStress) add(EMOTION_STRESS)
            },
        )
    }
}
