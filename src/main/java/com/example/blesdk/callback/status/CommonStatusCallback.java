package com.example.blesdk.callback.status;

import com.example.blesdk.blering.BaseAnswerCallback;

/**
 * Hears the answer to every status command: id is the command code, code the device's error.
 */
public interface CommonStatusCallback extends BaseAnswerCallback {
    void onSuccess(int id);

    void onFail(int id, int code);
}
