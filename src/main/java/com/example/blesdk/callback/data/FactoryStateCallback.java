/*
 * Binds DeviceDataCallback to FactoryStateBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.FactoryStateBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface FactoryStateCallback extends DeviceDataCallback<FactoryStateBean> {

}
