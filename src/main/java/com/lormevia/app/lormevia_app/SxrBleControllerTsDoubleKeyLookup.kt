/*
 * Returns the sign of the item's timestamp against key, the comparison form Kotlin's
 * List.binarySearch takes.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerTsDoubleKeyLookup(
        private val key: Long
    ) : Function1<Pair<Long, Double>, Int> {
        override fun invoke(item: Pair<Long, Double>): Int {
            return item.first.compareTo(key)
        }
}
