/*
 * Orders sleep nights by ascending nightSec, and equal values compare as equal.
 */
package com.lormevia.app.lormevia_app

class SleepHistorySortedBy : Comparator<RwSleepNight> {
    override fun compare(o: RwSleepNight, o1: RwSleepNight) = compareValues(o.nightSec, o1.nightSec)
}
