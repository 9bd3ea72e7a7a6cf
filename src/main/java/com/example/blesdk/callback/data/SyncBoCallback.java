/*
 * Binds DeviceDataCallback to a List of BloodOxySyncBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface SyncBoCallback extends DeviceDataCallback<List<BloodOxySyncBean>> {



}
