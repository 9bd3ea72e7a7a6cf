/*
 * Orders pairs ascending by their Long first element; the nullable Int second is never read.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistedSeriesThirdPairComparator : Comparator<Pair<Long, Int?>> {
        override fun compare(a: Pair<Long, Int?>, b: Pair<Long, Int?>): Int {
            return a.first.compareTo(b.first)
        }
}
