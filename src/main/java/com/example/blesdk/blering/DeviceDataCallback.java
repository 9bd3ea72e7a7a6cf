/*
 * Receives a typed result, a success signal, or an integer failure code.
 */
package com.example.blesdk.blering;

public interface DeviceDataCallback<T> extends BaseDataCallback<T> {
    void onResult(T result);

    void onSuccess();

    void onFail(int errorType);
}
