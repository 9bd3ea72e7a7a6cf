/*
 * A main-looper Handler that passes each message to a HandlerCallback held through a
 * WeakReference. A queued message therefore does not keep the callback alive, and messages that
 * arrive after it has been collected are dropped silently.
 */
package com.example.blesdk.internal.obfuscated;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.blesdk.rwbaselibrary.HandlerCallback;

import java.lang.ref.WeakReference;

/**
 * 以弱引用持有回调的主线程Handler
 */
public final class WeakCallbackHandler<H extends HandlerCallback> extends Handler {
    public final WeakReference<H> callbackRef;

    public WeakCallbackHandler(H callback) {
        // Binding to the main looper means onMessage always runs on the main thread, whichever
        // thread sent the message.
        super(Looper.getMainLooper());
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        H callback = callbackRef.get();
        if (callback != null) {
            callback.onMessage(msg);
        }
    }

}
