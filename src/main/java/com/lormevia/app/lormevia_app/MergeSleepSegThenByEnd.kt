/*
 * Breaks ties of the wrapped comparator by ascending endSec, so on a tie an end of 200 sorts
 * before 300.
 */
package com.lormevia.app.lormevia_app

class MergeSleepSegThenByEnd(private val thenBy: Comparator<RwSleepSeg>) : Comparator<RwSleepSeg> {
    override fun compare(o: RwSleepSeg, o1: RwSleepSeg) = thenBy.compare(o, o1).takeIf { it != 0 } ?: compareValues(o.endSec, o1.endSec)
}
