/*
 * Binds DeviceDataCallback to FirmVersionBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.FirmVersionBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface FirmwareCallback extends DeviceDataCallback<FirmVersionBean> {

}
