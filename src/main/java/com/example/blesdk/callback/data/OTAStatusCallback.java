/*
 * Binds DeviceDataCallback to OTAStatusBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.OTAStatusBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface OTAStatusCallback extends DeviceDataCallback<OTAStatusBean> {

}
