/*
 * Binds DeviceDataCallback to SupportMenuBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.SupportMenuBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface SupportCallback extends DeviceDataCallback<SupportMenuBean> {




}
