/*
 * Orders Long-keyed Int pairs ascending by the first element alone.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerHeartRateSeriesComparator : Comparator<Pair<Long, Int>> {
        override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
