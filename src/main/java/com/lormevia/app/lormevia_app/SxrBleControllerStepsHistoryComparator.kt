/*
 * Orders maps ascending by their "day" entry, which must be present and a Long or the cast throws.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerStepsHistoryComparator : Comparator<Map<String, Any>> {
        override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
            return (a["day"] as Long).compareTo(b["day"] as Long)
        }
}
