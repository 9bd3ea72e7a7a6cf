package com.example.blesdk.utils

/**
 * 运动控制状态，value 为协议中的取值
 */
enum class WorkoutControlType(val value: Int) {
    START(1),
    PAUSE(2),
    RESUME(3),
    END(4);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): WorkoutControlType? = values().firstOrNull { it.value == value }
    }
}
