/*
 * Sorts map entries ascending by key, which must be a non-null Long or the cast throws.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistStepsHourlyComparator : Comparator<Map.Entry<*, *>> {
                override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
                    return (a.key as Long).compareTo(b.key as Long)
                }
}
