/*
 * Binds DeviceDataCallback to BaseAnswerBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BaseAnswerBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface LoginDeviceCallback extends DeviceDataCallback<BaseAnswerBean> {


}
