/*
 * Orders device states by ascending id, using the natural ordering of that field.
 */
package com.lormevia.app.lormevia_app.sr09

import kotlin.comparisons.compareValues

internal class KnownDeviceIdComparator : Comparator<Sr09DeviceState> {
  override fun compare(
    a: Sr09DeviceState,
    b: Sr09DeviceState,
  ): Int = compareValues(a.id, b.id)
}
