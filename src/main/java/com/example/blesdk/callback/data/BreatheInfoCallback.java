/*
 * Binds DeviceDataCallback to BreatheBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BreatheBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BreatheInfoCallback extends DeviceDataCallback<BreatheBean> {



}
