/*
 * Compares a pair's Long first element to key, giving negative, zero or positive, for binary
 * searches.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerTsIntKeyLookup(
        private val key: Long
    ) : Function1<Pair<Long, Int>, Int> {
        override fun invoke(item: Pair<Long, Int>): Int {
            return item.first.compareTo(key)
        }
}
