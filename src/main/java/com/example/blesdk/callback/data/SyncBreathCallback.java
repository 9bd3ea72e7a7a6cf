/*
 * Binds DeviceDataCallback to a List of BreatheSyncBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BreatheSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface SyncBreathCallback extends DeviceDataCallback<List<BreatheSyncBean>> {


}
