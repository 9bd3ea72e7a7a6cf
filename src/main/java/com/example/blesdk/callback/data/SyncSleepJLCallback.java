package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.JLSleepSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

/**
 * Binds DeviceDataCallback to List of JLSleepSyncBean and declares no methods of its own.
 */
public interface SyncSleepJLCallback extends DeviceDataCallback<List<JLSleepSyncBean>> {
}
