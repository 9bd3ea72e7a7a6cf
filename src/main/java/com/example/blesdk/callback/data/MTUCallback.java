/*
 * Narrows DeviceDataCallback to a boxed Integer payload and adds no members of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

public interface MTUCallback extends DeviceDataCallback<Integer> {
}
