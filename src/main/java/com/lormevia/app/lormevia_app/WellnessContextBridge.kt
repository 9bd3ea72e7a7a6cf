package com.lormevia.app.lormevia_app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The native side of `lormevia/wellness_context`. Nothing in the tree names a method of it, so every
 * call is answered not implemented.
 */
object WellnessContextBridge {
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
