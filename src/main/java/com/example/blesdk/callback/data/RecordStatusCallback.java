/*
 * Binds DeviceDataCallback to RecordStatusBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.RecordStatusBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface RecordStatusCallback extends DeviceDataCallback<RecordStatusBean> {




}
