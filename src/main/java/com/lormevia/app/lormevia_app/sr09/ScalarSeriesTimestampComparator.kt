/*
 * Orders scalar samples by ascending timestampSec, earliest first; other sample fields are
 * ignored.
 */
package com.lormevia.app.lormevia_app.sr09

import kotlin.comparisons.compareValues

internal class ScalarSeriesTimestampComparator : Comparator<Sr09ScalarSample> {
  override fun compare(
    a: Sr09ScalarSample,
    b: Sr09ScalarSample,
  ): Int = compareValues(a.timestampSec, b.timestampSec)
}
