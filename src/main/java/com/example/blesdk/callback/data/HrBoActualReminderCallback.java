/*
 * Binds DeviceDataCallback to HrBoActualReminderBean and adds nothing beyond the inherited
 * contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.HrBoActualReminderBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface HrBoActualReminderCallback extends DeviceDataCallback<HrBoActualReminderBean> {


}
