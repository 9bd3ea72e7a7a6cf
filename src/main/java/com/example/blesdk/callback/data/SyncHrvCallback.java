/*
 * Binds DeviceDataCallback to a List of HrvSyncBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface SyncHrvCallback extends DeviceDataCallback<List<HrvSyncBean>> {





}
