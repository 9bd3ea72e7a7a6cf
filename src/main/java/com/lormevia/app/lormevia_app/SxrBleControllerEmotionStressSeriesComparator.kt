/*
 * Orders Long-keyed Int pairs ascending by the Long first element; the Int second is ignored.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerEmotionStressSeriesComparator : Comparator<Pair<Long, Int>> {
        override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int {
            return a.first.compareTo(b.first)
        }
}
