/*
 * Retries BLE service discovery on a BluetoothGatt under a watchdog: each retry raises the count,
 * arms a 10-second timeout on the main looper and calls discoverServices. A timeout or onFailure
 * retries until three attempts have run, then reports onError and onGiveUp. The caller must call
 * stop or reset once discovery succeeds, or the pending timeout still fires.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 重试管理器
 */
public class RetryManager {
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 10000; // 10秒

    private int retryCount = 0;
    private Handler handler;
    private Runnable timeoutRunnable;
    private BluetoothGatt gatt;
    private RetryCallback callback;

    public interface RetryCallback {
        void onReset();
        void onGiveUp();
        void onError(String message);
    }

    public RetryManager(BluetoothGatt gatt, RetryCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        // A single Runnable instance is kept so that removeCallbacks can find the one
        // scheduleTimeout posted.
        this.timeoutRunnable = this::onTimeout;
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private void onTimeout() {
        Log.w("RetryManager", "操作超时");
        if (retryCount < MAX_RETRIES) {
            retry();
        } else {
            callback.onError("重试次数耗尽：超时");
            callback.onGiveUp();
        }
    }

    private void scheduleTimeout() {
        handler.postDelayed(timeoutRunnable, RETRY_DELAY_MS);
    }

    public void stop() {
        cancelTimeout();
    }

    public void reset() {
        cancelTimeout();
        retryCount = 0;
        callback.onReset();
    }

    public void retry() {
        // Calling retry directly after three attempts gives up without onError, unlike the timeout
        // and failure paths.
        if (retryCount >= MAX_RETRIES) {
            callback.onGiveUp();
            return;
        }

        retryCount++;
        scheduleTimeout();
        performDiscovery();
    }

    private void performDiscovery() {
        // 重新发现服务
        if (gatt != null) {
            gatt.discoverServices();
            Log.d("RetryManager", "第 " + retryCount + " 次调用目标函数");
        }
    }

    public void onFailure(String errorMessage) {
        cancelTimeout();

        // With retryCount at 2, a failure runs the third attempt; a failure at 3 ends the cycle.
        if (retryCount < MAX_RETRIES) {
            Log.w("RetryManager", "操作失败，准备重试: " + errorMessage);
            retry();
        } else {
            callback.onError("重试次数耗尽: " + errorMessage);
            callback.onGiveUp();
        }
    }
}
