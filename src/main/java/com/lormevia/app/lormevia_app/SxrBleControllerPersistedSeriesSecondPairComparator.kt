/*
 * Sorts Long-keyed Int pairs ascending by the Long first element; values never break ties.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistedSeriesSecondPairComparator : Comparator<Pair<Long, Int>> {
        override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
