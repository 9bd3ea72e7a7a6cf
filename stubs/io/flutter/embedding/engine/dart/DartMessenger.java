// Stand-in for the Flutter engine's messenger (a host no registry serves). There is no Dart VM: it keeps
// the handlers native code sets on its channels, and the Dart side (the start and the tests) calls a
// method on a channel, listens on an event channel, and receives native-to-Dart invokeMethod calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class DartMessenger implements BinaryMessenger {
    /** What the Dart side does with a call native code makes on a channel. */
    public interface DartHandler {
        void onNativeCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new LinkedHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new LinkedHashMap<>();
    private DartHandler dartHandler;

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartHandler handler;
        synchronized (this) {
            handler = dartHandler;
        }
        if (handler != null) {
            handler.onNativeCall(channel, new MethodCall(method, arguments), callback != null ? callback : IGNORED);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    // ---- the Dart side ----

    public synchronized void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Calls a method on a channel; a channel with no handler answers notImplemented, as Flutter's missing plugin. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = methodHandlers.get(channel);
        }
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /** Listens on an event channel; false when nothing handles it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    public synchronized Set<String> methodChannels() {
        return new TreeSet<>(methodHandlers.keySet());
    }

    public synchronized Set<String> eventChannels() {
        return new TreeSet<>(streamHandlers.keySet());
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };
}
