/*
 * Callback contract for a typed result: failures and data chunks report an id, and results carry
 * T.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.blering.BaseDataCallback;

public interface ResultCallback<T> {

    int[] getCodes();

    void onFail(int id, int code);

    void onResult(T result);

    void onData(byte id, int length);

    BaseDataCallback<T> getCallback();
}
