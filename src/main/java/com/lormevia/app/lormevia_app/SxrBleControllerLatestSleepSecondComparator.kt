/*
 * Sorts SleepSeg values by startSec ascending; segments with an equal start compare as equal.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerLatestSleepSecondComparator :
    Comparator<SxrBleController.SleepSeg> {
    override fun compare(
        a: SxrBleController.SleepSeg,
        b: SxrBleController.SleepSeg
    ): Int = a.startSec.compareTo(b.startSec)
}
