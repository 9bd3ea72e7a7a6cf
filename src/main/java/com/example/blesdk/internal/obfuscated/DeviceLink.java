package com.example.blesdk.internal.obfuscated;

/**
 * 设备链接状态
 */
public interface DeviceLink {

    void onConnect();

    /**
     * Raw bytes arrive here, while text comes through onText.
     */
    void onData(byte[] data);

    void onDisconnect();

    void onError();

    void onText(String text);
}
