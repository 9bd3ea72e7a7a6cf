/*
 * Binds DeviceDataCallback to MuslimAlarmWakeupBean and adds nothing beyond the inherited
 * contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.MuslimAlarmWakeupBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface MuslimAlarmWakeupCallback extends DeviceDataCallback<MuslimAlarmWakeupBean> {
}
