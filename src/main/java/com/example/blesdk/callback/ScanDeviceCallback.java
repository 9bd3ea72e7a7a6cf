/*
 * Reports found devices, scan completion, and errors with a code and exception.
 */
package com.example.blesdk.callback;

import com.example.blesdk.ble.bean.BleDevice;

/**
 * 搜索数据监听
 */
public interface ScanDeviceCallback {

    void onScanDevice(BleDevice device);

    void onScanFinish();

    void onError(int code, Exception e);
}
