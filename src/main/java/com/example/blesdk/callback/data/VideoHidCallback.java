package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.VideoHidBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to VideoHidBean and declares no methods of its own.
 */
public interface VideoHidCallback extends DeviceDataCallback<VideoHidBean> {
}
