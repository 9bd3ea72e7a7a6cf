/*
 * Orders scalar samples by ascending tsSec, ignoring every other field.
 */
package com.lormevia.app.lormevia_app

import java.util.Comparator

internal class ScalarSampleComparator : Comparator<RwScalarSample> {
    override fun compare(o1: RwScalarSample, o2: RwScalarSample): Int =
        compareValues(o1.tsSec, o2.tsSec)
}
