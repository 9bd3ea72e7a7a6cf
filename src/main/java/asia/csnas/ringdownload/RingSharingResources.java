/*
 * Reports device battery, power-save and thermal state to a Flutter event stream, and answers
 * one-off snapshot queries. onListen registers a broadcast receiver for battery and power-save
 * changes and, on API 29 and later, a thermal status listener. Each callback posts to the main
 * handler, which rebuilds the snapshot and sends it only when it differs from the last one sent. A
 * generation counter, bumped by stop, ties each callback to the listen call that created it, so
 * callbacks from a replaced or cancelled listener drop out. Both onListen and onCancel go through
 * stop, which unregisters the receiver and the thermal listener.
 */
package asia.csnas.ringdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

final class RingSharingResources implements EventChannel.StreamHandler {
  private final Context context;
  private final Handler main;
  /**
   * Queried afresh on each snapshot.
   */
  private final Supplier<String> network;
  private final PowerManager power;
  private BroadcastReceiver receiver;
  private Runnable removeThermal;
  private EventChannel.EventSink sink;
  /**
   * Last map sent to the sink, compared with equals to suppress repeats; reset by stop so a new
   * listener gets a first event.
   */
  private Map<String, Object> last;
  /**
   * Incremented by stop; callbacks remember the value current at their onListen and are ignored
   * once it changes.
   */
  private int generation;

  RingSharingResources(Context context, Handler main, Supplier<String> network) {
    this.context = context;
    this.main = main;
    this.network = network;
    power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  }

  Map<String, Object> snapshot() {
    final Map<String, Object> map = new HashMap<>();
    map.put("network", network.get());
    // True only while the receiver is registered and, on API 29 and later, the thermal listener is
    // registered too.
    map.put("observing", receiver != null && (Build.VERSION.SDK_INT < 29 || removeThermal != null));
    // These fields default to null and stay null when the battery is absent, a reading is out of
    // range, or a platform call throws.
    map.put("battery_percent", null);
    map.put("temperature_deci_c", null);
    map.put("battery_healthy", null);
    map.put("power_save", null);
    map.put("thermal_status", null);
    map.put("thermal_supported", Build.VERSION.SDK_INT >= 29);
    try {
      final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // Passing a null receiver returns the sticky battery broadcast without registering anything.
      final Intent battery = Build.VERSION.SDK_INT >= 33
          ? context.registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED)
          : context.registerReceiver(null, filter);
      if (battery != null && battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
        final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Floors the ratio: level 37 of scale 50 gives 74.
        if (scale > 0 && level >= 0 && level <= scale) map.put("battery_percent", (int) Math.floor(level * 100.0d / scale));
        final int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        // Temperature is in tenths of a degree Celsius; values outside 1..999 leave the field
        // null.
        if (temperature > 0 && temperature < 1000) map.put("temperature_deci_c", temperature);
        map.put("battery_healthy", battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN) == BatteryManager.BATTERY_HEALTH_GOOD);
      }
      if (power != null) {
        map.put("power_save", power.isPowerSaveMode());
        if (Build.VERSION.SDK_INT >= 29) map.put("thermal_status", power.getCurrentThermalStatus());
      }
    } catch (final RuntimeException ignored) {
    }
    return map;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Clears any previous registration and bumps generation before this listener captures it.
    stop();
    sink = events;
    final int owner = generation;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ignoredContext, Intent ignoredIntent) {
        emit(owner, events);
      }
    };
    final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
    try {
      if (Build.VERSION.SDK_INT >= 33) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(receiver, filter);
      }
    } catch (final RuntimeException ignored) {
      // A failed registration leaves receiver null, which snapshot reports as not observing.
      receiver = null;
    }
    if (Build.VERSION.SDK_INT >= 29 && power != null) {
      try {
        removeThermal = Thermal29.listen(power, main, () -> emit(owner, events));
      } catch (final RuntimeException ignored) {
        removeThermal = null;
      }
    }
    // Sends an initial snapshot without waiting for a broadcast.
    emit(owner, events);
  }

  // Posts a snapshot unless the listener has been replaced or cancelled meanwhile.
  private void emit(int expectedGeneration, EventChannel.EventSink target) {
    main.post(() -> {
      // Checked on the main thread when the post runs, so a stop between posting and running still
      // discards it.
      if (expectedGeneration != generation || sink != target) return;
      final Map<String, Object> next = snapshot();
      if (!next.equals(last)) {
        last = next;
        target.success(next);
      }
    });
  }

  @Override
  public void onCancel(Object arguments) {
    stop();
  }

  void stop() {
    // Invalidates callbacks already posted but not yet run.
    generation += 1;
    sink = null;
    last = null;
    if (receiver != null) {
      try {
        // Unregistering can throw if the receiver is not registered; that is ignored and the field
        // is cleared anyway.
        context.unregisterReceiver(receiver);
      } catch (final RuntimeException ignored) {
      }
      receiver = null;
    }
    if (removeThermal != null) {
      try {
        removeThermal.run();
      } catch (final RuntimeException ignored) {
      }
      removeThermal = null;
    }
  }

  private static final class Thermal29 {
    static Runnable listen(final PowerManager manager, final Handler handler, final Runnable callback) {
      final PowerManager.OnThermalStatusChangedListener listener = ignored -> callback.run();
      // handler::post serves as the executor, so thermal callbacks run on the handler's thread.
      manager.addThermalStatusListener(handler::post, listener);
      // The returned runnable removes this exact listener; stop calls it.
      return () -> manager.removeThermalStatusListener(listener);
    }
  }
}
