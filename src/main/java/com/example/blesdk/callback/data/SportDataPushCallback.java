/*
 * Binds DeviceDataCallback to SportDataPushBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.SportDataPushBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface SportDataPushCallback extends DeviceDataCallback<SportDataPushBean> {




}
