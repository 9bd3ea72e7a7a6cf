/*
 * Compares blood pressure samples by tsSec alone, so a sort puts lower timestamps first.
 */
package com.lormevia.app.lormevia_app

import java.util.Comparator

internal class BloodPressureSeriesComparator : Comparator<RwBloodPressureSample> {
    override fun compare(o1: RwBloodPressureSample, o2: RwBloodPressureSample): Int =
        compareValues(o1.tsSec, o2.tsSec)
}
