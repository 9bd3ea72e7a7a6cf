/*
 * Binds DeviceDataCallback to BrightScreenTimeBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightScreenTimeBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BrightTimeCallback extends DeviceDataCallback<BrightScreenTimeBean> {
}
