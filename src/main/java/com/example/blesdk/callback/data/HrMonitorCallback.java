/*
 * Binds DeviceDataCallback to HrMonitorBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.HrMonitorBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface HrMonitorCallback extends DeviceDataCallback<HrMonitorBean> {


}
