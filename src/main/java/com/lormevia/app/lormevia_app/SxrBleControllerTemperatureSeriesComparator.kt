/*
 * Orders Long-keyed Double pairs ascending by the first element; the reading is ignored.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerTemperatureSeriesComparator : Comparator<Pair<Long, Double>> {
        override fun compare(a: Pair<Long, Double>, b: Pair<Long, Double>): Int {
            return a.first.compareTo(b.first)
        }
}
