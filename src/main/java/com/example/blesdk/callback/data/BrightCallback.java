/*
 * Binds DeviceDataCallback to BrightScreenBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightScreenBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface BrightCallback extends DeviceDataCallback<BrightScreenBean> {


}
