/*
 * Stateless decision helpers whose results depend only on their arguments. They cover a watchdog
 * counter, sleep-stage labels, realtime measurement support, whether history sync should yield,
 * and whether a connection may be released. normalizeRwRealtimeMeasurementKey feeds
 * resolveRwRealtimeMeasurementSupported, so alias names such as "blood_oxygen" resolve to the same
 * capability as "spo2".
 */
@file:JvmName("RwBleControllerKt")

package com.lormevia.app.lormevia_app

/**
 * 根据当前看门狗计数推进结果得到新的连续 false 计数。
 * 仅当系统 GATT=false 且 SDK=false 同时出现时才累加；任一为 true 或 null 都回到 0。
 */
internal fun nextRwConnectionWatchdogFalseCount(
    gattConnected: Boolean?,
    sdkConnected: Boolean?,
    falseCount: Int,
): Int {
    // Example: repeated false/false calls give 1, 2, 3; one null (unknown) or true resets the
    // count to 0, so an unknown state is never counted as dead.
    val bothLooksDead = gattConnected == false && sdkConnected == false
    return if (bothLooksDead) falseCount + 1 else 0
}

/**
 * Codes outside 0..3 fall back to "light", for example 7 -> "light".
 */
internal fun sy02SleepStageName(type: Int): String = when (type) {
    0 -> "awake"
    1 -> "light"
    2 -> "deep"
    3 -> "rem"
    else -> "light"
}

internal fun normalizeRwRealtimeMeasurementKey(type: String): String {
    // Trimming and lowercasing before aliasing turns " Blood_Oxygen " into "spo2"; keys with no
    // alias pass through unchanged.
    val raw = type.trim().lowercase()
    return when (raw) {
        "emotion_stress" -> "stress"
        "blood_oxygen" -> "spo2"
        else -> raw
    }
}

/**
 * 解析实时测量是否受当前手表支持。
 * caps=null（能力尚未获知）时仅乐观放行心率、血氧与压力；否则按能力字段判定。
 */
internal fun resolveRwRealtimeMeasurementSupported(
    type: String,
    caps: RwRealtimeCapabilities?,
): Boolean {
    val key = normalizeRwRealtimeMeasurementKey(type)
    if (caps == null) {
        return when (key) {
            "heart_rate", "spo2", "stress" -> true
            else -> false
        }
    }
    // "stress" is answered by caps.pressure, not a field of the same name; any key not listed
    // returns false.
    return when (key) {
        "heart_rate" -> caps.hr
        "spo2" -> caps.spo2
        "blood_pressure" -> caps.bloodPressure
        "stress" -> caps.pressure
        "hrv" -> caps.hrv
        "blood_sugar" -> caps.bloodSugar
        else -> false
    }
}

/**
 * 历史同步是否为实时测量让路：仍处于优先窗口内，或有进行中的测量时推迟。
 */
internal fun shouldDeferRwHistorySyncForRemoteMeasurement(
    nowMs: Long,
    priorityUntilMs: Long,
    activeMeasurementCount: Int,
): Boolean = nowMs < priorityUntilMs || activeMeasurementCount > 0

/**
 * 历史同步 worker 是否可以释放连接：无租约、无常驻策略、无进行中的测量且未在同步时才释放。
 */
internal fun shouldReleaseRwWorkerConnection(
    leaseCount: Int,
    guardianEnabled: Boolean,
    companionEnabled: Boolean,
    generalResidentPolicy: Boolean,
    activeMeasurementCount: Int,
    syncActive: Boolean,
): Boolean =
    leaseCount == 0 &&
        activeMeasurementCount == 0 &&
        !syncActive &&
        !guardianEnabled &&
        !companionEnabled &&
        !generalResidentPolicy
