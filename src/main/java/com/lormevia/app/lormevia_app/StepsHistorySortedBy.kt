/*
 * Orders map entries by their Long key in ascending order, whatever type the values have.
 */
package com.lormevia.app.lormevia_app

class StepsHistorySortedBy : Comparator<Map.Entry<Long, *>> {
    override fun compare(o: Map.Entry<Long, *>, o1: Map.Entry<Long, *>) = compareValues(o.key, o1.key)
}
