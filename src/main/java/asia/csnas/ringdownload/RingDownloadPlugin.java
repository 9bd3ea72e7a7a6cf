/*
 * Connects three Flutter channels to Android services: a method channel that serves file hashing,
 * the current network type, sharing resource snapshots and receive buffer calls; an event channel
 * that streams network type changes; and a second event channel that is handed straight to the
 * sharing resources object. onAttachedToEngine builds every helper, and onDetachedFromEngine
 * closes them and clears the fields. Handlers copy a field into a local and treat null as
 * unavailable. Network listening is guarded by a generation counter that stop() bumps, so
 * callbacks from an earlier listen cannot send to a newer one.
 */
package asia.csnas.ringdownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RingDownloadPlugin
    implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  /**
   * Hash completions and network events are posted through this handler so that replies and events
   * reach Flutter on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private MethodChannel methods;
  private EventChannel events;
  private ConnectivityManager manager;
  private ConnectivityManager.NetworkCallback callback;
  private EventChannel.EventSink sink;
  /**
   * Every stop() increments this; a network callback carries the value it was created with and is
   * ignored once the two differ.
   */
  private int generation;
  private RingFileHashBridge fileHash;
  private RingRtcReceiveBuffer receiveBuffer;
  private RingSharingResources sharingResources;
  private EventChannel resourceEvents;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    Context attachedContext = binding.getApplicationContext();
    RingFileHashAndroid source = new RingFileHashAndroid(attachedContext);
    // Passing main::post as the dispatcher means each hash completion runs on the main looper
    // rather than on the hashing thread.
    fileHash = new RingFileHashBridge(source, main::post);
    receiveBuffer = new RingRtcReceiveBuffer();
    manager =
        (ConnectivityManager) binding.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    methods = new MethodChannel(binding.getBinaryMessenger(), "ring_download_sdk/network");
    events = new EventChannel(binding.getBinaryMessenger(), "ring_download_sdk/network_events");
    methods.setMethodCallHandler(this);
    events.setStreamHandler(this);
    sharingResources =
        new RingSharingResources(binding.getApplicationContext(), main, this::current);
    resourceEvents =
        new EventChannel(binding.getBinaryMessenger(), "ring_download_sdk/sharing_resources");
    resourceEvents.setStreamHandler(sharingResources);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if ("hashFile".equals(call.method)) {
      Object id = call.argument("id");
      Object path = call.argument("path");
      RingFileHashBridge bridge = fileHash;
      // Arguments of the wrong type still get a successful reply, with code "error", instead of a
      // channel error.
      if (!(id instanceof String) || !(path instanceof String)) {
        result.success(hashResult(RingFileHashWorker.Result.status("error")));
      } else if (bridge == null) {
        result.success(hashResult(RingFileHashWorker.Result.status("unavailable")));
      } else {
        bridge.hash(
            (String) id,
            (String) path,
            worker -> {
              try {
                result.success(hashResult(worker));
              } catch (RuntimeException ignored) {
                // A reply that cannot be delivered is dropped.
              }
            });
      }
    } else if ("cancelFileHash".equals(call.method)) {
      Object id = call.argument("id");
      RingFileHashBridge bridge = fileHash;
      // This is false when the plugin is detached, when the id is not a string, or when the worker
      // has no job under that id. A job that is already running still returns true.
      result.success(bridge != null && id instanceof String && bridge.cancel((String) id));
    } else if ("getNetworkType".equals(call.method)) {
      result.success(current());
    } else if ("getSharingResources".equals(call.method)) {
      result.success(sharingResources == null ? null : sharingResources.snapshot());
    } else if ("beginRtcReceiveBuffer".equals(call.method)) {
      Object owner = call.argument("owner");
      RingRtcReceiveBuffer bridge = receiveBuffer;
      result.success(
          bridge != null && owner instanceof String && bridge.begin((String) owner));
    } else if ("closeRtcReceiveBuffer".equals(call.method)) {
      Object owner = call.argument("owner");
      RingRtcReceiveBuffer bridge = receiveBuffer;
      result.success(
          bridge != null && owner instanceof String && bridge.close((String) owner));
    } else if ("tuneRtcReceiveBuffer".equals(call.method)
        || "readRtcReceiveBuffer".equals(call.method)
        || "tuneLargeRtcReceiveBuffer".equals(call.method)) {
      Object owner = call.argument("owner");
      Object bindings = call.argument("bindings");
      Object expiresAt = call.argument("expiresAt");
      // Dart integers can arrive as Integer or as Long depending on their size, so both types are
      // accepted and widened through Number below.
      if (receiveBuffer == null
          || !(owner instanceof String)
          || !(bindings instanceof List<?>)
          || !(expiresAt instanceof Long || expiresAt instanceof Integer)) {
        result.success(Collections.singletonMap("code", "invalid"));
      } else {
        RingRtcReceiveBuffer.Operation operation =
            "readRtcReceiveBuffer".equals(call.method)
                ? RingRtcReceiveBuffer.Operation.READ
                : RingRtcReceiveBuffer.Operation.TUNE;
        // The second assignment overrides the first. "readRtcReceiveBuffer" gives READ,
        // "tuneRtcReceiveBuffer" gives TUNE, and "tuneLargeRtcReceiveBuffer" first gives TUNE and
        // then becomes TUNE_LARGE.
        operation =
            "tuneLargeRtcReceiveBuffer".equals(call.method)
                ? RingRtcReceiveBuffer.Operation.TUNE_LARGE
                : operation;
        result.success(
            receiveBuffer.observe(
                (String) owner, (List<?>) bindings, ((Number) expiresAt).longValue(), operation));
      }
    } else {
      result.notImplemented();
    }
  }

  /**
   * Every reply has "code"; "sha256" and "bytes" are added only for "ok", so failures never carry
   * a hash.
   */
  private static Map<String, Object> hashResult(RingFileHashWorker.Result worker) {
    Map<String, Object> value = new HashMap<>();
    value.put("code", worker.code);
    if ("ok".equals(worker.code)) {
      value.put("sha256", worker.sha256);
      value.put("bytes", worker.bytes);
    }
    return value;
  }

  /**
   * Wi-Fi is tested before cellular, so a network that reports both transports is classed as
   * Wi-Fi. A missing manager, absent capabilities, any other transport, or any runtime failure all
   * yield "unknown".
   */
  private String current() {
    try {
      ConnectivityManager actual = manager;
      if (actual == null) return "unknown";
      Network active = actual.getActiveNetwork();
      NetworkCapabilities caps = actual.getNetworkCapabilities(active);
      if (caps == null) return "unknown";
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            ? "wifi_unmetered"
            : "wifi_metered";
      }
      return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
          ? "cellular"
          : "unknown";
    } catch (RuntimeException ignored) {
      return "unknown";
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink next) {
    // Stopping first unregisters any callback from an earlier listen and makes its token stale
    // before the new one is captured.
    stop();
    sink = next;
    int token = generation;
    if (manager != null) {
      callback =
          new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
              emit(token, next);
            }

            @Override
            public void onLost(Network network) {
              emit(token, next);
            }

            @Override
            public void onCapabilitiesChanged(
                Network network, NetworkCapabilities capabilities) {
              emit(token, next);
            }
          };
      // If registration throws, callback is set back to null so that stop() skips unregistering
      // it; the listener then gets only the initial value below.
      try {
        manager.registerDefaultNetworkCallback(callback);
      } catch (RuntimeException ignored) {
        callback = null;
      }
    }
    // The current type is always sent once on listen, even when manager is null or registration
    // failed.
    next.success(current());
  }

  /**
   * Network callbacks are not delivered on the main thread, so the read and the send are posted
   * there. An event is dropped if stop() or a newer listen has since changed the generation or the
   * sink.
   */
  private void emit(int token, EventChannel.EventSink target) {
    main.post(
        () -> {
          if (generation == token && sink == target) target.success(current());
        });
  }

  private void stop() {
    generation++;
    sink = null;
    if (manager != null && callback != null) {
      try {
        manager.unregisterNetworkCallback(callback);
      } catch (RuntimeException ignored) {
        // Plugin detachment or repeated cancellation must be safe.
      }
    }
    callback = null;
  }

  @Override
  public void onCancel(Object arguments) {
    stop();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // The field is cleared before close so that a hashFile call arriving afterwards sees null;
    // close also turns results still pending into "unavailable".
    RingFileHashBridge bridge = fileHash;
    fileHash = null;
    if (bridge != null) bridge.close();
    if (sharingResources != null) sharingResources.stop();
    if (resourceEvents != null) resourceEvents.setStreamHandler(null);
    sharingResources = null;
    resourceEvents = null;
    RingRtcReceiveBuffer liveBuffer = receiveBuffer;
    receiveBuffer = null;
    if (liveBuffer != null) liveBuffer.detach();
    // stop() cancels network listening before the channel handlers are removed, and clearing
    // manager makes current() return "unknown" from then on.
    stop();
    methods.setMethodCallHandler(null);
    events.setStreamHandler(null);
    manager = null;
  }
}
