/*
 * Binds DeviceDataCallback to SportSyncBean and declares no methods of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.SportSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface SportResultCallback extends DeviceDataCallback<SportSyncBean> {
}
