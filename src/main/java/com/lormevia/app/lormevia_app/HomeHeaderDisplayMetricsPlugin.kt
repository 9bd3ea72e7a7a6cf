/*
 * On attach, registers a method channel that answers "getStableDevicePixelRatio" and returns
 * notImplemented for every other method. On detach, the handler is removed and the channel
 * reference dropped.
 */
package com.lormevia.app.lormevia_app

import android.util.DisplayMetrics

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Exposes Android's default display density to Flutter as a device pixel ratio.
 */
internal class HomeHeaderDisplayMetricsPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { methodChannel ->
            methodChannel.setMethodCallHandler { call, result ->
                if (call.method != "getStableDevicePixelRatio") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }

                val densityDpi = AppDisplayDensity.defaultDensity(binding.applicationContext)
                // DENSITY_DEFAULT is 160, so a 420 dpi default density yields 2.625; the value
                // comes from the default density rather than the current metrics.
                result.success(densityDpi.toDouble() / DisplayMetrics.DENSITY_DEFAULT)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private companion object {
        const val CHANNEL = "lormevia/home_header_display"
    }
}
