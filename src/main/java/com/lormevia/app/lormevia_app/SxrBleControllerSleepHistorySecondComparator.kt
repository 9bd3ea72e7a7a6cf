/*
 * Compares SleepSeg values by startSec only, giving an ascending, earliest-first order.
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerSleepHistorySecondComparator : Comparator<SxrBleController.SleepSeg> {
        override fun compare(a: SxrBleController.SleepSeg, b: SxrBleController.SleepSeg): Int {
            return a.startSec.compareTo(b.startSec)
        }
}
