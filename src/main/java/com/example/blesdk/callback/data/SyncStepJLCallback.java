package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.JLStepSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

/**
 * Binds DeviceDataCallback to List of JLStepSyncBean and declares no methods of its own.
 */
public interface SyncStepJLCallback extends DeviceDataCallback<List<JLStepSyncBean>> {
}
