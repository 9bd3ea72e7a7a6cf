/*
 * Forwards its five Int arguments, in order, to controller.toEpochSec; the Function5 type allows
 * null, yet this invoke always returns a Long.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerIndexedMmDdHmFunction(
        private val controller: SxrBleController
    ) : Function5<Int, Int, Int, Int, Int, Long?> {
        override fun invoke(
            month: Int,
            day: Int,
            hour: Int,
            minute: Int,
            index: Int
        ): Long {
            return controller.toEpochSec(month, day, hour, minute, index)
        }
}
