/*
 * Binds DeviceDataCallback to a List of SensorHistoryRawBean, so each result is delivered as a
 * list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.SensorHistoryRawBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface SensorHistoryRawCallback extends DeviceDataCallback<List<SensorHistoryRawBean>> {




}
