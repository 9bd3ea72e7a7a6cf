/*
 * Binds DeviceDataCallback to DeviceLogSyncBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.DeviceLogSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface LogCallback extends DeviceDataCallback<DeviceLogSyncBean> {


}
