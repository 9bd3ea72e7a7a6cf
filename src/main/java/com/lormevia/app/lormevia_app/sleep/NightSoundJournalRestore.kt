/*
 * Resumes a capture from its stored journal JSON. The journal is first matched against the lease
 * (status, session id, start time, model and algorithm version). Valid intervals, snores and gaps
 * are then read into mutable lists. The result carries the journal, its clips object, the time now
 * covered and the next revision number, so the caller can keep appending and writing.
 */
package com.lormevia.app.lormevia_app.sleep

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// Rebuilds a running session from its journal; time after the durable end becomes an interrupted gap.
internal object NightSoundJournalRestore {
  data class Restored(
    val journal: JSONObject,
    val valid: MutableList<SoundRange>,
    val snores: MutableList<SnoreRange>,
    val gaps: MutableList<SoundGap>,
    val clips: JSONObject,
    val covered: Long,
    val nextRevision: Long
  )

  fun restore(value: JSONObject, lease: NightSoundCaptureLease, at: Long): Restored {
    /**
     * Any mismatch throws IllegalArgumentException, so a deleted, stopped, other-session or
     * other-version journal is never resumed.
     */
    require(!value.optBoolean("deleted", false) &&
      value.optString("status") == "RUNNING" &&
      value.getString("sessionId") == lease.sessionId &&
      Instant.parse(value.getString("startedAt")).toEpochMilli() == lease.startedAt &&
      value.optString("modelVersion") == "yamnet-1" &&
      value.optString("algorithmVersion") == "night-sound-2")

    val valid = ArrayList<SoundRange>()
    val snores = ArrayList<SnoreRange>()
    val gaps = ArrayList<SoundGap>()
    /**
     * A missing array counts as empty. A row with end before start or outside
     * startedAt..plannedEndAt throws and aborts the whole restore, as does an unparsable
     * timestamp.
     */
    fun restoreRows(name: String, sink: (JSONObject, Long, Long) -> Unit) {
      val array = value.optJSONArray(name) ?: JSONArray()
      for (i in 0 until array.length()) {
        val row = array.getJSONObject(i)
        val start = Instant.parse(row.getString("start")).toEpochMilli()
        val end = Instant.parse(row.getString("end")).toEpochMilli()
        require(start >= lease.startedAt && end >= start && end <= lease.plannedEndAt)
        sink(row, start, end)
      }
    }
    restoreRows("validIntervals") { _, s, e -> valid.add(SoundRange(s, e)) }
    restoreRows("snores") { row, s, e ->
      snores.add(SnoreRange(row.getString("id"), s, e, row.optString("feedback", "suspected")))
    }
    restoreRows("gaps") { row, s, e -> gaps.add(SoundGap(s, e, row.getString("reason"))) }

    /**
     * Clamped into the lease window, so an endedAt past plannedEndAt becomes plannedEndAt.
     */
    val durableEnd = Instant.parse(value.getString("endedAt"))
      .toEpochMilli()
      .coerceIn(lease.startedAt, lease.plannedEndAt)
    /**
     * Throws if the restore moment precedes the durable end or lies beyond the planned end.
     */
    require(durableEnd <= at && at <= lease.plannedEndAt)
    if (at > durableEnd) {
      val previousGap = gaps.lastOrNull()
      // E.g. an interrupted gap ending at durableEnd 5_000 with at 8_000 becomes ..8_000 rather
      // than gaining a second 5_000..8_000 gap.
      if (previousGap?.reason == "interrupted" &&
        previousGap.end == durableEnd
      ) {
        // Extend the adjoining interruption instead of adding another gap.
        previousGap.end = at
      } else {
        // Uncovered time is recorded as an interruption, not as valid duration.
        gaps.add(SoundGap(durableEnd, at, "interrupted"))
      }
    }

    return Restored(
      journal = value,
      valid = valid,
      snores = snores,
      gaps = gaps,
      clips = value.optJSONObject("localClips") ?: JSONObject(),
      covered = at,
      nextRevision = value.optLong("revision", 0L) + 1L
    )
  }
}
