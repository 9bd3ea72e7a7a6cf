package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.FactoryInBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to FactoryInBean and declares no methods of its own.
 */
public interface WearHandCallback extends DeviceDataCallback<FactoryInBean> {
}
