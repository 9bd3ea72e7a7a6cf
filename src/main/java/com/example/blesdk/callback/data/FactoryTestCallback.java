/*
 * Narrows DeviceDataCallback to a primitive long array payload, adding no members of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.blering.DeviceDataCallback;

public interface FactoryTestCallback extends DeviceDataCallback<long[]> {



}
