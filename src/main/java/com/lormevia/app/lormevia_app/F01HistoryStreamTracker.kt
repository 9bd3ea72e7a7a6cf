/*
 * Tracks, for each history metric, whether the current fetch round still waits on it and whether
 * any data for it has arrived, with every change made under the object's monitor. beginAll starts
 * a round that waits on every metric. markFragment, settle and markNoData then move single metrics
 * along. snapshot copies both sets and a generation counter, so callers can compute progress
 * without holding the lock.
 */
package com.lormevia.app.lormevia_app

import java.util.EnumSet

internal class F01HistoryStreamTracker {
  private var generation: Long = 0
  private val awaiting = EnumSet.noneOf(F01HistoryMetric::class.java)
  private val received = EnumSet.noneOf(F01HistoryMetric::class.java)

  @Synchronized
  fun beginAll(): Long {
    // Each begin or reset returns a number different from all earlier ones, so a caller can
    // compare a stored value with snapshot().generation.
    generation += 1
    awaiting.clear()
    awaiting.addAll(F01HistoryMetric.entries)
    received.clear()
    return generation
  }

  @Synchronized
  fun reset(): Long {
    generation += 1
    awaiting.clear()
    received.clear()
    return generation
  }

  @Synchronized
  fun markFragment(metric: F01HistoryMetric) {
    received += metric
  }

  @Synchronized
  fun settle(metric: F01HistoryMetric) {
    awaiting -= metric
  }

  @Synchronized
  fun settleAll() {
    awaiting.clear()
  }

  @Synchronized
  fun markNoData(metric: F01HistoryMetric) {
    // Marks the metric as received and as settled together, so a metric with no data still counts
    // as done.
    received += metric
    awaiting -= metric
  }

  @Synchronized
  fun isAwaiting(metric: F01HistoryMetric): Boolean = metric in awaiting

  @Synchronized
  fun hasReceived(metric: F01HistoryMetric): Boolean = metric in received

  @Synchronized
  fun snapshot(): Snapshot = Snapshot(
    generation = generation,
    awaiting = awaiting.toSet(),
    received = received.toSet()
  )

  data class Snapshot(
    val generation: Long,
    val awaiting: Set<F01HistoryMetric>,
    val received: Set<F01HistoryMetric>
  ) {
    fun isAwaiting(metric: F01HistoryMetric): Boolean = metric in awaiting

    fun hasReceived(metric: F01HistoryMetric): Boolean = metric in received

    val incompleteWireNames: Set<String>
      get() = awaiting.mapTo(linkedSetOf()) { it.wireName }

    fun progress(baseProgress: Int = 25, maximum: Int = 95): Int {
      // A metric counts as done when it has data or is no longer awaited, so after reset every
      // metric adds its weight.
      val completedWeight = F01HistoryMetric.entries.sumOf { metric ->
        if (hasReceived(metric) || !isAwaiting(metric)) metric.progressWeight else 0
      }
      // If the done weights total 80, then 25 + 80 = 105 is clamped to 95; with nothing done the
      // result is baseProgress.
      return (baseProgress + completedWeight).coerceIn(baseProgress, maximum)
    }
  }
}
