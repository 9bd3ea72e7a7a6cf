// Stand-in for the keepfit SDK's watch-OTA transfer library (vendor code, not in the tree): a plain stand-in that
// lets the service run; it keeps what it is given and transfers nothing.
package com.meltelio.sdk.ble.keepfit.service.ota;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.AsyncTask;

public class OtaTransferTask extends AsyncTask<Void, BluetoothGatt, Void> {
    private final OtaController controller;

    public OtaTransferTask(Service service, BluetoothDevice device, OtaController controller) {
        this.controller = controller;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
