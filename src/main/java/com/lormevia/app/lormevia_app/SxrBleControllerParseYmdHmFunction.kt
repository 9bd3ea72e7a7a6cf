/*
 * Exposes controller.parseYmdHmToSec as a Function1, returning its nullable result unchanged.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerParseYmdHmFunction(
        private val controller: SxrBleController
    ) : Function1<String, Long?> {
        override fun invoke(raw: String): Long? {
            return controller.parseYmdHmToSec(raw)
        }
}
