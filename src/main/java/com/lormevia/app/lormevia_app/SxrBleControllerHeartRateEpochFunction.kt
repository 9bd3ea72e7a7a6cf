/*
 * Exposes controller.toEpochSec as a Function5 value, forwarding year, month, day, 24-hour hour
 * and minute unchanged and in order.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerHeartRateEpochFunction(
        private val controller: SxrBleController
    ) : Function5<Int, Int, Int, Int, Int, Long> {
        override fun invoke(
            year: Int,
            month: Int,
            day: Int,
            hour24: Int,
            minute: Int
        ): Long = controller.toEpochSec(year, month, day, hour24, minute)
}
