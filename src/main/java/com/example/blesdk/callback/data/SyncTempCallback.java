package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BodyTempSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

/**
 * Binds DeviceDataCallback to List of BodyTempSyncBean and declares no methods of its own.
 */
public interface SyncTempCallback extends DeviceDataCallback<List<BodyTempSyncBean>> {
}
