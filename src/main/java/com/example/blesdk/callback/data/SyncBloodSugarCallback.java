/*
 * Binds DeviceDataCallback to a List of BloodSugarSyncBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BloodSugarSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface SyncBloodSugarCallback extends DeviceDataCallback<List<BloodSugarSyncBean>> {




}
