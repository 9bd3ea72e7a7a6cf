/*
 * Orders sleep segments by ascending startSec, and equal starts compare as equal.
 */
package com.lormevia.app.lormevia_app

class MergeSleepSegComparator : Comparator<RwSleepSeg> {
    override fun compare(o: RwSleepSeg, o1: RwSleepSeg) = compareValues(o.startSec, o1.startSec)
}
