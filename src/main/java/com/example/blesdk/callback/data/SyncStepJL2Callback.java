package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.StepSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

/**
 * Binds DeviceDataCallback to List of StepSyncBean and declares no methods of its own.
 */
public interface SyncStepJL2Callback extends DeviceDataCallback<List<StepSyncBean>> {
}
