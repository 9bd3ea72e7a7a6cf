package com.example.blesdk.callback.status;

import com.example.blesdk.blering.BaseAnswerCallback;

/**
 * Hears the answer to one status command.
 */
public interface CustomStatusCallback extends BaseAnswerCallback {
    void onSuccess();

    void onFail(int code);
}
