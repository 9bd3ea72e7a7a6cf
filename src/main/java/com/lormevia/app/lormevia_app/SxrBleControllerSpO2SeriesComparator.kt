/*
 * Orders Long-keyed Int pairs ascending by the first element only.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerSpO2SeriesComparator : Comparator<Pair<Long, Int>> {
        override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
