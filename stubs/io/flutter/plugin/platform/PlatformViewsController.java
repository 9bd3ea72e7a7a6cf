// Stand-in for the Flutter engine's io.flutter.plugin.platform.PlatformViewsController (a host no registry serves).
package io.flutter.plugin.platform;

import android.content.Context;

public final class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** The Dart side's request for a view of a registered type; null when no factory has the type. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = registry.getFactory(viewTypeId);
        return factory == null ? null : factory.create(context, viewId, args);
    }
}
