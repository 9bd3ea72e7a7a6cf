/*
 * Maps each health measurement kind to the integer code the device protocol uses for it.
 */
package com.example.blesdk.blering

enum class HealthDataType(val code: Int) {
    HEART_RATE(0x0503),
    BLOOD_PRESSURE(0x0504),
    TEMPERATURE(0x0508),
    BLOOD_OXYGEN(0x0509),
    HRV(0x050A),
    STRESS(0x050D),
    BLOOD_SUGAR(0x0510)
}
