package com.example.blesdk.callback.status;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to Integer and declares no methods of its own.
 */
public interface MsgPushSettingCallback extends DeviceDataCallback<Integer> {
}
