/*
 * Wraps controller.isInteractiveConnectionReady as a Function0, querying the controller afresh on
 * every call.
 */
package com.lormevia.app.lormevia_app

internal class SxrBleControllerInteractiveReadyFunction(
        private val controller: SxrBleController
    ) : Function0<Boolean> {
        override fun invoke(): Boolean = controller.isInteractiveConnectionReady()
}
