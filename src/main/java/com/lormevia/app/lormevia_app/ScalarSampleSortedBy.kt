/*
 * Orders scalar samples by ascending tsSec, and equal timestamps compare as equal.
 */
package com.lormevia.app.lormevia_app

class ScalarSampleSortedBy : Comparator<RwScalarSample> {
    override fun compare(o: RwScalarSample, o1: RwScalarSample) = compareValues(o.tsSec, o1.tsSec)
}
