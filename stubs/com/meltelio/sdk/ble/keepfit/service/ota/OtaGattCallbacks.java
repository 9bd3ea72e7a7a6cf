// Stand-in for the keepfit SDK's watch-OTA transfer library (vendor code, not in the tree): a plain stand-in that
// lets the service run; it keeps what it is given and transfers nothing.
package com.meltelio.sdk.ble.keepfit.service.ota;

import android.bluetooth.BluetoothGatt;

public final class OtaGattCallbacks {
    private OtaGattCallbacks() {
    }

    public static void handleGatt(BluetoothGatt gatt) {
    }
}
