/*
 * Binds DeviceDataCallback to DialInfoBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DialInfoBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface DialInfoCallback extends DeviceDataCallback<DialInfoBean> {


}
