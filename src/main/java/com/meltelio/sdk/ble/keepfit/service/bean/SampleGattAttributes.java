package com.meltelio.sdk.ble.keepfit.service.bean;

/**
 * The GATT attributes the keepfit service looks for. The watch's command characteristics are not named anywhere in
 * the tree; they are taken from the same 0x33Fx family as the SR09 raw-write characteristic (Sr09RawProtocol).
 */
public final class SampleGattAttributes {
    /** The characteristic the watch notifies on. */
    public static final String HJT_IBRACELETPLUS_RX = "000033f2-0000-1000-8000-00805f9b34fb";
    /** The characteristic commands are written to. */
    public static final String HJT_IBRACELETPLUS_TX = "000033f1-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

    private SampleGattAttributes() {
    }
}
