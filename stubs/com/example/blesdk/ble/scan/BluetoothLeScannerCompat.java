// Stand-in for the scanner-compat BluetoothLeScannerCompat the vendor SDK repackages under
// ble.scan: starts and stops scans on the default adapter's android.bluetooth.le scanner and hands
// each result to the ble.scan callback.
package com.example.blesdk.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public final class BluetoothLeScannerCompat {
    private static final BluetoothLeScannerCompat INSTANCE = new BluetoothLeScannerCompat();
    private final Map<ScanCallback, android.bluetooth.le.ScanCallback> running = new HashMap<>();

    public static BluetoothLeScannerCompat getScanner() {
        return INSTANCE;
    }

    private static BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("BT le scanner not available");
        }
        return scanner;
    }

    public synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        if (running.containsKey(callback)) {
            throw new IllegalArgumentException("scanner already started with given callback");
        }
        android.bluetooth.le.ScanCallback platformCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                callback.onScanResult(callbackType, new ScanResult(result));
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                // In this stub, batched results reach the callback one at a time, as onScanResult
                // calls typed CALLBACK_TYPE_ALL_MATCHES. The scanner-compat library's ScanCallback
                // instead gets a batch as one list through onBatchScanResults.
                for (android.bluetooth.le.ScanResult result : results) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(result));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onScanFailed(errorCode);
            }
        };
        leScanner().startScan(filters, settings.settings, platformCallback);
        running.put(callback, platformCallback);
    }

    public synchronized void stopScan(ScanCallback callback) {
        android.bluetooth.le.ScanCallback platformCallback = running.remove(callback);
        if (platformCallback != null) {
            leScanner().stopScan(platformCallback);
        }
    }
}
