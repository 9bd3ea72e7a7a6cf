/*
 * Compares each triple's Long first element with key, giving negative when below, zero when equal
 * and positive when above.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerBpKeyLookup(
        private val key: Long
    ) : Function1<Triple<Long, Int, Int>, Int> {
        override fun invoke(item: Triple<Long, Int, Int>): Int {
            return item.first.compareTo(key)
        }
}
