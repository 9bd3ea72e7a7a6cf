/*
 * Binds DeviceDataCallback to a List of SportResultBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.sync.SportResultBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface Sport3ResultCallback extends DeviceDataCallback<List<SportResultBean>> {

}
