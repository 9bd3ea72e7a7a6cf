/*
 * Answers two methods on the "seltavik_ble" MethodChannel. readHrvHistory starts an
 * HrvHistoryReader and keeps the caller's Result in pendingReads under that reader. The reader's
 * completion callback takes the Result back out and answers it with the samples on code 0, or with
 * an error otherwise. getMeasurementDiagnostics answers at once from MeasurementDiagnostics.
 * Pending reads are cancelled when a new read starts and when the plugin detaches.
 */
package com.seltavik.seltavik_ble;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The SY02 plugin's native side, as far as its readers need it: the HRV history read over the
 * vendor SDK and the measurement diagnostics, on channel "seltavik_ble".
 */
public final class SeltavikBlePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Main-looper handler passed to each reader.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reader to the Result it still owes. The callback removes the entry before answering, so each
     * Result is answered at most once.
     */
    private final Map<HrvHistoryReader, MethodChannel.Result> pendingReads = new HashMap<>();
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "seltavik_ble");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
        // The engine is gone, so nobody waits for these answers.
        for (HrvHistoryReader reader : pendingReads.keySet().toArray(new HrvHistoryReader[0])) {
            reader.cancel(false);
        }
        // Clears whatever the callbacks did not remove, so a later callback finds no Result and
        // returns without answering.
        pendingReads.clear();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "readHrvHistory": {
                // One read at a time: a newer request ends the older one with code -2.
                for (HrvHistoryReader reader : pendingReads.keySet().toArray(new HrvHistoryReader[0])) {
                    reader.cancel(true);
                }
                // Missing arguments reach the reader as null.
                String sessionId = call.argument("measurementSessionId");
                String deviceId = call.argument("deviceId");
                HrvHistoryReader reader = new HrvHistoryReader(main, sessionId, deviceId, (finished, samples, errorCode) -> {
                    // finished is the reader that completed. If its entry is already gone, because
                    // it was cancelled or detached, nothing is answered.
                    MethodChannel.Result pending = pendingReads.remove(finished);
                    if (pending == null) return;
                    if (errorCode == 0) {
                        pending.success(samples);
                    } else {
                        // The numeric code goes both into the message text and into the error
                        // details.
                        pending.error("hrv_read_failed", "errorCode=" + errorCode, errorCode);
                    }
                });
                pendingReads.put(reader, result);
                reader.start();
                break;
            }
            case "getMeasurementDiagnostics": {
                Number maxLines = call.argument("maxLines");
                // Dart may send an int or a long, and Number takes either. maxLines defaults to
                // 256 when absent.
                result.success(MeasurementDiagnostics.snapshot(maxLines == null ? 256 : maxLines.intValue()));
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
