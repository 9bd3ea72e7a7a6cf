/*
 * Orders map entries by ascending Long key, smallest first; entry values are never read.
 */
package com.lormevia.app.lormevia_app.sr09

import kotlin.comparisons.compareValues

internal class StepsHistoryKeyComparator : Comparator<Map.Entry<Long, *>> {
  override fun compare(
    a: Map.Entry<Long, *>,
    b: Map.Entry<Long, *>,
  ): Int = compareValues(a.key, b.key)
}
