// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (a host no registry serves).
// There is no Dart VM: the messenger keeps the handlers native code sets on it, and the Dart side
// (the start and the tests) reaches them through DartMessenger.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
