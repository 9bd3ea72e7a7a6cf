/*
 * Binds DeviceDataCallback to HrReminderBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.HrReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface HrReminderCallback extends DeviceDataCallback<HrReminderBean> {

}
