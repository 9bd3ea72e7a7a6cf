/*
 * Exposes controller.toEpochSec as a Function5 value, passing its five Int arguments through
 * unchanged and in the same order.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerBatchIndexedEpochFunction(
        private val controller: SxrBleController
    ) : Function5<Int, Int, Int, Int, Int, Long> {
        override fun invoke(
            y: Int,
            h1: Int,
            h2: Int,
            h3: Int,
            h4: Int
        ): Long {
            return controller.toEpochSec(y, h1, h2, h3, h4)
        }
}
