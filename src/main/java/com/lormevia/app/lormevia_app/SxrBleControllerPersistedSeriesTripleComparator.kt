/*
 * Orders triples ascending by the Long first element; neither Int value takes part.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistedSeriesTripleComparator : Comparator<Triple<Long, Int, Int>> {
        override fun compare(a: Triple<Long, Int, Int>, b: Triple<Long, Int, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
