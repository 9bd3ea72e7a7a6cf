package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to DrinkReminderBean (a HealthMonitorBean on read) and declares no methods of its own.
 */
public interface TimedStressCallback extends DeviceDataCallback<DrinkReminderBean> {
}
