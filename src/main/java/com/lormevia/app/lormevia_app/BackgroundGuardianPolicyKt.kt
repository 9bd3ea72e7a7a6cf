/*
 * Picks the background guardian's next wake-up delay and decides when a battery probe is due.
 */
@file:JvmName("BackgroundGuardianPolicyKt")

package com.lormevia.app.lormevia_app

private val BACKGROUND_GUARDIAN_RECONNECT_DELAYS_MS = longArrayOf(
    60_000L,
    120_000L,
    300_000L,
    600_000L,
)

const val BACKGROUND_GUARDIAN_CONNECTED_IDLE_MS = 5L * 60L * 1000L
const val BACKGROUND_GUARDIAN_BATTERY_PROBE_MS = 15L * 60L * 1000L
const val BACKGROUND_GUARDIAN_BOUNDED_WORK_MS = 30L * 1000L

fun backgroundGuardianDelayMs(
    connected: Boolean,
    failedReconnectCount: Int,
    hasBoundedWork: Boolean = false,
): Long {
    if (hasBoundedWork) return BACKGROUND_GUARDIAN_BOUNDED_WORK_MS
    if (connected) return BACKGROUND_GUARDIAN_CONNECTED_IDLE_MS
    // Bounded work wins, then connected idle. Otherwise the failure count picks a clamped step: 0
    // or 1 gives 60 s, 3 gives 300 s and 9 gives 600 s.
    val index = (failedReconnectCount - 1)
        .coerceIn(0, BACKGROUND_GUARDIAN_RECONNECT_DELAYS_MS.lastIndex)
    return BACKGROUND_GUARDIAN_RECONNECT_DELAYS_MS[index]
}

/**
 * A last probe time of zero or less means no probe has run yet, so one runs at once.
 */
fun shouldRunBackgroundBatteryProbe(nowMs: Long, lastProbeAtMs: Long): Boolean =
    lastProbeAtMs <= 0L || nowMs - lastProbeAtMs >= BACKGROUND_GUARDIAN_BATTERY_PROBE_MS
