/*
 * Binds DeviceDataCallback to CustomDialInfoBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.CustomDialInfoBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface CustomDialInfoCallback extends DeviceDataCallback<CustomDialInfoBean> {





}
