// Stand-in for the scanner-compat ScanCallback the vendor SDK repackages under ble.scan: the
// callback ScanBleService extends; BluetoothLeScannerCompat feeds it from android.bluetooth.le.
package com.example.blesdk.ble.scan;

public abstract class ScanCallback {

    public void onScanResult(int callbackType, ScanResult result) {
    }

    public void onScanFailed(int errorCode) {
    }
}
