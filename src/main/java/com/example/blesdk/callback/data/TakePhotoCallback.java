package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to Integer and declares no methods of its own.
 */
public interface TakePhotoCallback extends DeviceDataCallback<Integer> {
}
