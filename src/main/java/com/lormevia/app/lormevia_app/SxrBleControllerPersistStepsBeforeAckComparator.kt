/*
 * Orders map entries by Long key ascending; a null or non-Long key makes the cast throw.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistStepsBeforeAckComparator : Comparator<Map.Entry<*, *>> {
                override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
                    return (a.key as Long).compareTo(b.key as Long)
                }
}
