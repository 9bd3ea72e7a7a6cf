/*
 * Binds DeviceDataCallback to a List of ScheduleBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.ScheduleBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface ScheduleCallback extends DeviceDataCallback<List<ScheduleBean>> {




}
