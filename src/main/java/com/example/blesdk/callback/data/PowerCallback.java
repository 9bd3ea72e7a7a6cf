/*
 * Binds DeviceDataCallback to PowerBean and declares no methods of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.PowerBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface PowerCallback extends DeviceDataCallback<PowerBean> {


}
