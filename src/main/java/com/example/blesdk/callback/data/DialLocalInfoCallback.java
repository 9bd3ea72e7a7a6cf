/*
 * Binds DeviceDataCallback to a List of DialBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.DialBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface DialLocalInfoCallback extends DeviceDataCallback<List<DialBean>> {

}
