/*
 * Orders Long-keyed Int pairs ascending by the Long first element only.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistedHeartRateComparator : Comparator<Pair<Long, Int>> {
        override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
