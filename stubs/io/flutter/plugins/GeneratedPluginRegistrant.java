// Stand-in for the file Flutter's tool generates (io.flutter.plugins.GeneratedPluginRegistrant): it adds
// the pub plugins whose native classes are in the build.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new asia.csnas.ringdownload.RingDownloadPlugin());
        flutterEngine.getPlugins().add(new co.lordaria.flutter_contacts.FlutterContactsPlugin());
        flutterEngine.getPlugins().add(new com.tekartik.sqflite.SqflitePlugin());
        flutterEngine.getPlugins().add(new com.seltavik.seltavik_ble.SeltavikBlePlugin());
    }
}
