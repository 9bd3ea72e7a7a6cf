/*
 * Binds DeviceDataCallback to BoReminderBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BoReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BoReminderCallback extends DeviceDataCallback<BoReminderBean> {




}
