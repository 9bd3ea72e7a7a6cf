/*
 * Binds DeviceDataCallback to a List of LogInfoBean, delivering results as lists.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.LogInfoBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface LogRealCallback extends DeviceDataCallback<List<LogInfoBean>> {
}
