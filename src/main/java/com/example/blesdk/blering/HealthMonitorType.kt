/*
 * Pairs each automatic health monitoring feature, plus temperature detection and the PPG waveform,
 * with the BleKey used for it, so callers pick a feature by enum and read its protocol key from
 * key.
 */
package com.example.blesdk.blering

import com.example.blesdk.internal.obfuscated.BleKey

enum class HealthMonitorType(val key: BleKey) {
    /** 心率自动监测。 */
    HEART_RATE(BleKey.BLE_KEY_HR_MONITORING),

    /** 血氧自动监测。 */
    BLOOD_OXYGEN(BleKey.BLE_KEY_SPO2_MONITORING),

    /** HRV 自动监测。 */
    HRV(BleKey.BLE_KEY_HRV_MONITORING),

    /** 压力自动监测。 */
    STRESS(BleKey.BLE_KEY_STRESS_MONITORING),

    /** 血糖自动监测。 */
    BLOOD_SUGAR(BleKey.BLE_KEY_BLOOD_SUGAR_MONITORING),

    /** 血压自动监测。 */
    BLOOD_PRESSURE(BleKey.BLE_KEY_BLOOD_PRESSURE_MONITORING),

    /** 体温检测。 */
    BODY_TEMPERATURE(BleKey.BLE_KEY_TEMPERATURE_DETECTING),

    /** PPG 波形。 */
    PPG(BleKey.BLE_KEY_PPG_MONITORING)
}
