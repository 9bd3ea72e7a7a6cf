/*
 * Builds one FamilyLocationMapPlatformView for each Flutter platform view request, handing over
 * the shared messenger so each view opens its own channel.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class FamilyLocationMapPlatformViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Null or non-map arguments become an empty map, so the view starts with nothing drawn.
        val params = args as? Map<String, Any?> ?: emptyMap()
        return FamilyLocationMapPlatformView(context, params, messenger, viewId)
    }
}
