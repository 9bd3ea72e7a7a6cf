/*
 * Binds DeviceDataCallback to BrightScreenLedBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightScreenLedBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BrightLedLevelCallback extends DeviceDataCallback<BrightScreenLedBean> {
}
