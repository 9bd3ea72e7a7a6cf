/*
 * Orders blood pressure samples by ascending timestampSec; systolic and diastolic values play no
 * part.
 */
package com.lormevia.app.lormevia_app.sr09

import kotlin.comparisons.compareValues

internal class BloodPressureTimestampComparator : Comparator<Sr09BloodPressureSample> {
  override fun compare(
    a: Sr09BloodPressureSample,
    b: Sr09BloodPressureSample,
  ): Int = compareValues(a.timestampSec, b.timestampSec)
}
