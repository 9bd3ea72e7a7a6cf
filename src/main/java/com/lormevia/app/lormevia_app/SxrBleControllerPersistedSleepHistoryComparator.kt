/*
 * Orders SleepSeg values ascending by startSec; segments starting at the same second compare
 * equal.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerPersistedSleepHistoryComparator : Comparator<SxrBleController.SleepSeg> {
        override fun compare(a: SxrBleController.SleepSeg, b: SxrBleController.SleepSeg): Int {
            return a.startSec.compareTo(b.startSec)
        }
}
