/*
 * Orders sleep points by ascending timestampSec, earliest first; other point fields are ignored.
 */
package com.lormevia.app.lormevia_app.sr09

import kotlin.comparisons.compareValues

internal class SleepSummaryTimestampComparator : Comparator<Sr09SleepPoint> {
  override fun compare(
    a: Sr09SleepPoint,
    b: Sr09SleepPoint,
  ): Int = compareValues(a.timestampSec, b.timestampSec)
}
