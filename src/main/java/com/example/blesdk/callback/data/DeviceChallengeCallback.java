/*
 * Narrows DeviceDataCallback to a String payload and adds no members of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

public interface DeviceChallengeCallback extends DeviceDataCallback<String> {



}
