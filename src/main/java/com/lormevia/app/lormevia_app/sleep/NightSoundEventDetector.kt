/*
 * Turns a stream of per-frame scores into snore ranges. Each observe call checks that the frame
 * follows the previous one closely in time and drops frames marked speech, music or unusable.
 * Qualifying frames are kept as candidates for up to 2.4 s, and enough of them emit their spans.
 * candidates, emittedThrough and lastEnd persist between calls, so frames must arrive in
 * increasing end order.
 */
package com.lormevia.app.lormevia_app.sleep

import kotlin.math.max

// Emits snore ranges once at least three candidate frames span 960 ms; time already emitted is skipped.
internal class NightSoundEventDetector {
  private data class Candidate(val start: Long, val end: Long, val score: Float)

  private val candidates = ArrayList<Candidate>()
  /**
   * Highest candidate end already returned; Long.MIN_VALUE means nothing has been emitted since
   * the last reset.
   */
  private var emittedThrough = Long.MIN_VALUE
  private var lastEnd = Long.MIN_VALUE

  fun reset() {
    candidates.clear()
    emittedThrough = Long.MIN_VALUE
    lastEnd = Long.MIN_VALUE
  }

  fun observe(start: Long, end: Long, scores: NightSoundFrameScores): List<SoundRange> {
    if (end <= start) {
      reset()
      return emptyList()
    }
    // A frame ending at or before the previous end, or more than 1.2 s after it, also clears
    // emittedThrough; e.g. lastEnd 10_000 and end 11_300 gives a 1_300 gap and a reset.
    if (
      lastEnd != Long.MIN_VALUE &&
        (end <= lastEnd || end - lastEnd > 1_200L)
    ) {
      reset()
    }
    lastEnd = end
    if (!scores.usable || scores.speechOrMusic) {
      candidates.clear()
      return emptyList()
    }
    candidates.removeAll { end - it.end > 2_400L }
    // Snore 0.80 with competing 0.60 passes (margin 0.20); snore 0.80 with competing 0.70 fails.
    val sound = scores.snore >= 0.75f && scores.snore - scores.competing >= 0.15f
    if (!sound) return emptyList()
    candidates.add(Candidate(start, end, scores.snore))
    if (candidates.size < 3 || end - candidates.first().end < 960L) return emptyList()
    if (candidates.maxOf { it.score } < 0.85f) return emptyList()
    val ranges = ArrayList<SoundRange>()
    for (candidate in candidates) {
      // Clips each candidate to the part not yet emitted: 1_000..1_960 with emittedThrough 1_500
      // yields 1_500..1_960, and a candidate wholly before 1_500 yields nothing.
      val effectiveStart = max(candidate.start, emittedThrough)
      if (candidate.end > effectiveStart) {
        NightSoundStats.add(ranges, effectiveStart, candidate.end)
      }
      emittedThrough = max(emittedThrough, candidate.end)
    }
    return ranges
  }
}
