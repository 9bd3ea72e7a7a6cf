/*
 * Binds DeviceDataCallback to GameChildAppBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.GameChildAppBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface ChildGameAppCallback extends DeviceDataCallback<GameChildAppBean> {
}
