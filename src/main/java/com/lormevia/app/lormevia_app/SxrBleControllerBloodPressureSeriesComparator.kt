/*
 * Sorts triples ascending by their Long first element; the two Int values never break ties.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerBloodPressureSeriesComparator : Comparator<Triple<Long, Int, Int>> {
        override fun compare(a: Triple<Long, Int, Int>, b: Triple<Long, Int, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
