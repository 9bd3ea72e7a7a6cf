/*
 * Passes its five Int arguments straight to controller.toEpochSec in the same order; the declared
 * Long? result is always a non-null Long here.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerStressAutoEpochFunction(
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
