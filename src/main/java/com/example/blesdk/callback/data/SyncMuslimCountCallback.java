/*
 * Binds DeviceDataCallback to a List of MuslimCountSyncBean, so each result is delivered as a
 * list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.MuslimCountSyncBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface SyncMuslimCountCallback extends DeviceDataCallback<List<MuslimCountSyncBean>> {
}
