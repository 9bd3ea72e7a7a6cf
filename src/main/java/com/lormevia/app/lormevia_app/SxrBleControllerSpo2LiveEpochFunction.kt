/*
 * Forwards month, day, 24-hour hour, minute and second, in that order, to controller.toEpochSec;
 * it never yields null despite the nullable Function5 type.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerSpo2LiveEpochFunction(
        private val controller: SxrBleController
    ) : Function5<Int, Int, Int, Int, Int, Long?> {
        override fun invoke(
            month: Int,
            day: Int,
            h24: Int,
            minute: Int,
            second: Int
        ): Long {
            return controller.toEpochSec(month, day, h24, minute, second)
        }
}
