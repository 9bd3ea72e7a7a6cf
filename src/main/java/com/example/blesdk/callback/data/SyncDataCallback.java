/*
 * Binds DeviceDataCallback to HealthSyncBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HealthSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface SyncDataCallback extends DeviceDataCallback<HealthSyncBean> {



}
