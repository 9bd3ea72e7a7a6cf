package com.meltelio.sdk.ble.keepfit.service;

/** Where downloaded firmware is kept. */
public final class ServiceConstants {
    public static final String OTA_DIR = BleConstants.OTA_DIR_NAME;
    public static final String OTA_FILE_SUFFIX = BleConstants.OTA_FILE_SUFFIX;

    private ServiceConstants() {
    }
}
