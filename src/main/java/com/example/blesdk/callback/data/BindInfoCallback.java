/*
 * Binds DeviceDataCallback to BindInfoBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BindInfoBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BindInfoCallback extends DeviceDataCallback<BindInfoBean> {



}
