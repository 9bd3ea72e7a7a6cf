/*
 * Binds DeviceDataCallback to DNDModelBean and declares no methods of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DNDModelBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface DNDCallback extends DeviceDataCallback<DNDModelBean> {



}
