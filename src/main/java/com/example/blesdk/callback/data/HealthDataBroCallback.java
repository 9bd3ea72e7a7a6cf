/*
 * Binds DeviceDataCallback to HealthDataSyncBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HealthDataSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface HealthDataBroCallback extends DeviceDataCallback<HealthDataSyncBean> {

}
