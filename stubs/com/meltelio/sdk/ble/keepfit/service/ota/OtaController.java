// Stand-in for the keepfit SDK's watch-OTA transfer library (vendor code, not in the tree): a plain stand-in that
// lets the service run; it keeps what it is given and transfers nothing.
package com.meltelio.sdk.ble.keepfit.service.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public interface OtaController {
    void reset();

    void init();

    void setDevice(BluetoothDevice device);

    void connect();

    void setFirmwareData(byte[] data);

    void setMode(int mode);

    void setPacketSize(int size);

    void setRetryCount(int count);

    void setWriteDelay(int delayMs);

    void setReadDelay(int delayMs);

    void setStartOffset(int offset);

    void handleIntent(Intent intent);

    void finishOta();

    void close();
}
