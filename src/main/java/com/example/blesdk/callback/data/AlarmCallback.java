/*
 * Binds DeviceDataCallback to a List of AlarmRemainderBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.AlarmRemainderBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface AlarmCallback extends DeviceDataCallback<List<AlarmRemainderBean>> {




}
