/*
 * Binds DeviceDataCallback to BlueToothBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BlueToothBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BlueToothInfoCallback extends DeviceDataCallback<BlueToothBean> {

}
