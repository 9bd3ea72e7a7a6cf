// Stand-in for the keepfit SDK's watch-OTA transfer library (vendor code, not in the tree): a plain stand-in that
// lets the service run; it keeps what it is given and transfers nothing.
package com.meltelio.sdk.ble.keepfit.service.ota;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class OtaBleController implements OtaController {
    private final Service service;
    private BluetoothDevice device;
    private byte[] firmware = new byte[0];

    public OtaBleController(Service service) {
        this.service = service;
    }

    @Override public void reset() { firmware = new byte[0]; }
    @Override public void init() { }
    @Override public void setDevice(BluetoothDevice device) { this.device = device; }
    @Override public void connect() { }
    @Override public void setFirmwareData(byte[] data) { firmware = data == null ? new byte[0] : data; }
    @Override public void setMode(int mode) { }
    @Override public void setPacketSize(int size) { }
    @Override public void setRetryCount(int count) { }
    @Override public void setWriteDelay(int delayMs) { }
    @Override public void setReadDelay(int delayMs) { }
    @Override public void setStartOffset(int offset) { }
    @Override public void handleIntent(Intent intent) { }
    @Override public void finishOta() { }
    @Override public void close() { device = null; }
}
