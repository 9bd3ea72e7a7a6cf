/*
 * Binds DeviceDataCallback to DrinkReminderBean, the same payload type ReminderSettingCallback
 * uses.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DrinkReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface DrinkRemindCallback extends DeviceDataCallback<DrinkReminderBean> {


}
