/*
 * Helpers for night statistics: naming a night, merging sound ranges and totalling covered time in
 * seconds.
 */
package com.lormevia.app.lormevia_app.sleep

import java.time.Instant
import java.time.ZoneId

object NightSoundStats {
    /**
     * Shifting back 12 hours makes 03:00 on the 5th count as the night of the 4th, while 14:00
     * stays on the 5th.
     */
    fun nightBucket(at: Long, zone: String): String =
        Instant.ofEpochMilli(at)
            .atZone(ZoneId.of(zone))
            .minusHours(12)
            .toLocalDate()
            .toString()

    fun add(ranges: MutableList<SoundRange>, start: Long, end: Long) {
        // Only the last range is merged, so starts must arrive in order.
        if (end <= start) return
        val previous = ranges.lastOrNull()
        if (previous != null && start <= previous.end) {
            previous.end = maxOf(previous.end, end)
        } else {
            ranges.add(SoundRange(start, end))
        }
    }

    fun seconds(ranges: List<SoundRange>, from: Long = Long.MIN_VALUE, to: Long = Long.MAX_VALUE): Double {
        var total = 0L
        var covered = from
        for (range in ranges.sortedBy(SoundRange::start)) {
            // Starting at covered skips overlap: ranges 0-2000 and 1000-3000 add 2000 then 1000,
            // giving 3.0.
            val start = maxOf(range.start, from, covered)
            val end = minOf(range.end, to)
            if (end > start) total += end - start
            covered = maxOf(covered, end)
        }
        return total / 1000.0
    }
}
