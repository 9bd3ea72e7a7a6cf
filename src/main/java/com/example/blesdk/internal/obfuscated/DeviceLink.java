package com.example.blesdk.internal.obfuscated;

/**
 * 设备链接状态
 */
public interface DeviceLink {

    /**
     * The link is ready for commands (notify on, MTU set).
     */
    void onConnectRetry();

    /**
     * The last write on the command characteristic failed.
     */
    void onConnect();

    /**
     * Raw bytes arrive here, while text comes through onText.
     */
    void onData(byte[] data);

    /**
     * The last write on the command characteristic completed.
     */
    void onDisconnect();

    /**
     * The link went down; text is the reason.
     */
    void onText(String text);
}
