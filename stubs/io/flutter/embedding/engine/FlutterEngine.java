// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine (a host no registry serves).
// There is no Dart VM. Each engine that code creates stays reachable through engines() until it is
// destroyed, so the Dart side (the start and the tests) can play its part on that engine's channels.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    private static final List<FlutterEngine> ENGINES = new CopyOnWriteArrayList<>();

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
        ENGINES.add(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
        ENGINES.remove(this);
    }

    /** The engines alive now, oldest first. */
    public static List<FlutterEngine> engines() {
        return new ArrayList<>(ENGINES);
    }
}
