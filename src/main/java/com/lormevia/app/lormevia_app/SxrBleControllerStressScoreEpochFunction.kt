/*
 * Exposes controller.toEpochSec as a Function5 value, forwarding y, m, d, h and mi unchanged and
 * in order.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerStressScoreEpochFunction(
        private val controller: SxrBleController
    ) : Function5<Int, Int, Int, Int, Int, Long> {
        override fun invoke(
            y: Int,
            m: Int,
            d: Int,
            h: Int,
            mi: Int
        ): Long {
            return controller.toEpochSec(y, m, d, h, mi)
        }
}
