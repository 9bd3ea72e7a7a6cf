/*
 * Binds DeviceDataCallback to a List of HeartRateSyncBean, the same payload type
 * SyncHeartRateCallback uses.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface HeartRateTransferCallback extends DeviceDataCallback<List<HeartRateSyncBean>> {

}
