// Stand-in for the scanner-compat ScanResult the vendor SDK repackages under ble.scan: a thin
// view of android.bluetooth.le.ScanResult.
package com.example.blesdk.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public final class ScanResult {
    private final android.bluetooth.le.ScanResult result;

    public ScanResult(android.bluetooth.le.ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }

    public int getRssi() {
        return result.getRssi();
    }
}
