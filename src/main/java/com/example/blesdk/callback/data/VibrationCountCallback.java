package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.BrightVibrationBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to BrightVibrationBean and declares no methods of its own.
 */
public interface VibrationCountCallback extends DeviceDataCallback<BrightVibrationBean> {
}
