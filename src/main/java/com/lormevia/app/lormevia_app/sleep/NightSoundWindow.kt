package com.lormevia.app.lormevia_app.sleep

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The nightly window, between a bed time and a wake time, during which the overnight
 * sound log should be capturing.
 */
data class NightSoundWindow(
    /** Minutes from midnight at which the night begins, local time. */
    val bedMinutes: Int,
    /** Minutes from midnight at which the night ends, local time. */
    val wakeMinutes: Int,
) {
    init {
        require(bedMinutes in 0 until 24 * 60 && wakeMinutes in 0 until 24 * 60)
        // Forward distance from bed to wake, wrapping past midnight: bed 1320 (22:00) and wake 390
        // (06:30) give (390 - 1320 + 1440) % 1440 = 510.
        val span = (wakeMinutes - bedMinutes + 24 * 60) % (24 * 60)
        // Equal bed and wake times give a span of 0 and are rejected, as is any night over 12
        // hours.
        require(span in 1..12 * 60)
    }

    /** One overnight. [wakeDay] is the local day on which it ends. */
    data class Night(val start: Instant, val end: Instant, val wakeDay: LocalDate)

    /**
     * The night in progress at [now], in [zone], or null when none is.
     *
     * Checks the night whose bed time falls today and the one whose bed time fell
     * yesterday, since a night entered before midnight is still running after it.
     */
    fun current(now: Instant, zone: ZoneId): Night? {
        val today = now.atZone(zone).toLocalDate()
        return listOf(today, today.minusDays(1))
            .map { night(it, zone) }
            .firstOrNull { !now.isBefore(it.start) && now.isBefore(it.end) }
    }

    /**
     * When the next night opens. If today's night has already started, the one after
     * is returned, never a moment already behind [now].
     */
    fun nextStart(now: Instant, zone: ZoneId): Instant {
        val today = now.atZone(zone).toLocalDate()
        val first = night(today, zone).start
        // A night starting exactly at now counts as already started, so tomorrow's start is
        // returned.
        return if (first.isAfter(now)) first else night(today.plusDays(1), zone).start
    }

    /**
     * The night whose bed time falls on [bedDay]. It wakes the next day when the wake
     * time is not after the bed time, and its end is capped at 12 hours after the start.
     */
    private fun night(bedDay: LocalDate, zone: ZoneId): Night {
        val wakeDay = if (wakeMinutes <= bedMinutes) bedDay.plusDays(1) else bedDay
        val start = bedDay.atTime(bedMinutes / 60, bedMinutes % 60).atZone(zone).toInstant()
        val wakeAt = wakeDay.atTime(wakeMinutes / 60, wakeMinutes % 60).atZone(zone).toInstant()
        // Across a clock change the wall-clock span can exceed 12 real hours, so the end is
        // clamped to 12 hours after the start.
        val cap = start.plus(Duration.ofHours(12))
        return Night(start = start, end = minOf(wakeAt, cap), wakeDay = wakeDay)
    }
}
