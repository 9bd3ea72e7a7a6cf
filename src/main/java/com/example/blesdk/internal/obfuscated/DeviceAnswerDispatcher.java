/*
 * Moves device answers and failures, which may arrive on any thread, onto the main thread and
 * routes them to the wrapped BaseAnswerCallback. onFail and onData pack the status into
 * Message.what, where 0 means success, and the message id into Message.obj. They post the message
 * through a WeakCallbackHandler, which later calls onMessage. A CommonStatusCallback hears about
 * every id. Any other callback only hears about the single id stored in code.
 */
package com.example.blesdk.internal.obfuscated;

import android.os.Message;

import com.example.blesdk.blering.BaseAnswerCallback;
import com.example.blesdk.blering.BaseDataCallback;
import com.example.blesdk.callback.status.CommonStatusCallback;
import com.example.blesdk.callback.status.CustomStatusCallback;
import com.example.blesdk.rwbaselibrary.HandlerCallback;
import com.example.blesdk.utils.ByteConvertUtil;

/**
 * 主线程回调
 */
public final class DeviceAnswerDispatcher implements ResultCallback<Object>, HandlerCallback {

    /**
     * This is the message id that a non-Common callback listens for. The one-argument constructor
     * stores -1, so only an answer that carries id -1 would reach such a callback.
     */
    public final int code;
    public final BaseAnswerCallback callback;
    /**
     * The handler holds this dispatcher only weakly. If nothing else keeps the dispatcher
     * reachable, handleMessage can find the reference cleared and drop the queued message.
     */
    public final WeakCallbackHandler<DeviceAnswerDispatcher> handler;

    public DeviceAnswerDispatcher(int code, BaseAnswerCallback callback) {
        this.code = code;
        this.callback = callback;
        this.handler = new WeakCallbackHandler<>(this);
    }

    public DeviceAnswerDispatcher(BaseAnswerCallback callback) {
        this.code = -1;
        this.callback = callback;
        this.handler = new WeakCallbackHandler<>(this);
    }

    @Override
    public final void onResult(Object data) {

    }

    @Override
    public final void onFail(int id, int code) {
        // The failure code takes the place of a device status in what. onMessage therefore reports
        // it through onFail, unless the code equals 0, which it would treat as success.
        Message message = Message.obtain();
        message.what = code;
        message.obj = id;
        handler.sendMessage(message);
    }

    @Override
    public final void onData(byte code, int msgId) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{"DeviceAnswerCallback", "onAnswer", (Thread.currentThread().getName() + " msgid " + msgId)});
        Message message = Message.obtain();
        // This uses the same Byte2Int conversion as the zero check in onMessage, so the status is
        // compared on the same scale on both sides.
        message.what = ByteConvertUtil.Byte2Int(code);
        message.obj = msgId;
        handler.sendMessage(message);
    }

    @Override
    public final int[] getCodes() {
        BleKey key1 = BleKey.BLE_KEY_OTA;
        BleKey key2 = BleKey.BLE_KEY_OTA;
        BleKey key3 = BleKey.BLE_KEY_OTA;
        BleKey key4 = BleKey.BLE_KEY_OTA;
        BleKey key5 = BleKey.BLE_KEY_OTA;
        BleKey key6 = BleKey.BLE_KEY_OTA;
        // 此回调响应的应答码
        return new int[]{532, 769, 772, 518, 526, 628};
    }

    @Override
    public final BaseDataCallback getCallback() {
        return callback;
    }

    @Override
    public final void onMessage(Message msg) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{"DeviceAnswerCallback", "onMessage", (Thread.currentThread().getName() + " " + msg.obj)});
        // Both senders box an int into obj, so this unboxing relies on messages coming only from
        // onFail or onData.
        int msgId = (int) msg.obj;
        if (msg.what == ByteConvertUtil.Byte2Int((byte) 0)) {
            // A callback that is not a CommonStatusCallback must be a CustomStatusCallback, or the
            // cast below throws once msgId matches code.
            if (callback instanceof CommonStatusCallback) {
                ((CommonStatusCallback) callback).onSuccess(msgId);
            } else if (msgId == code) {
                ((CustomStatusCallback) callback).onSuccess();
            }
        } else {
            if (callback instanceof CommonStatusCallback) {
                ((CommonStatusCallback) callback).onFail(msgId, msg.what);
            } else if (msgId == code) {
                ((CustomStatusCallback) callback).onFail(msg.what);
            }
        }
    }
}
