package com.lormevia.app.lormevia_app

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * MainActivity adds this plugin; nothing in the tree names its channel or methods, so it registers
 * none.
 */
class FamilyCareQrPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit
}
