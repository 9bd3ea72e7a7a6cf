/*
 * Every broadcast action and the data extra are built from one prefix, so a sender and a receiver
 * match only when they use the same composed string. Folder and file names are plain relative
 * names without that prefix. The mutable fields start from the constants above them, and
 * packageName keeps its initial value until init stores one.
 */
package com.meltelio.sdk.ble.keepfit.service;

/**
 * Broadcast actions, extras and folders of the keepfit service. Where the service registers one name and handles
 * another for the same event, both names carry the same action, so what is sent is also received.
 */
public final class BleConstants {
    /**
     * Prepended to every action and to EXTRA_DATA, but to none of the folder names.
     */
    private static final String PREFIX = "com.meltelio.sdk.ble.keepfit.";

    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_ERROR = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED_ERROR";
    public static final String ACTION_DESCRIPTOR_WRITTEN = PREFIX + "ACTION_DESCRIPTOR_WRITTEN";
    public static final String ACTION_CONNECT_TIMEOUT = PREFIX + "ACTION_CONNECT_TIMEOUT";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITTEN = PREFIX + "ACTION_DATA_WRITTEN";
    public static final String ACTION_RESEND_BLE_CMD = PREFIX + "ACTION_RESEND_BLE_CMD";
    public static final String ACTION_OTA_START = PREFIX + "ACTION_OTA_START";
    public static final String ACTION_OTA_SUCCESS = PREFIX + "ACTION_OTA_SUCCESS";

    /** The FTP download's progress, failure and completion, under the registered and the handled names alike. */
    public static final String ACTION_FTP_DOWNLOAD_STARTED = PREFIX + "ACTION_FTP_DOWNLOADING";
    /**
     * Start and progress share one action, so a receiver can tell them apart only by the extras,
     * not by the action.
     */
    public static final String ACTION_FTP_DOWNLOAD_PROGRESS = ACTION_FTP_DOWNLOAD_STARTED;
    public static final String ACTION_NOTIFY_FTP_DOWNLOADING = ACTION_FTP_DOWNLOAD_STARTED;
    /**
     * The failure's action ends in ERROR, and its second name points to this same string.
     */
    public static final String ACTION_FTP_DOWNLOAD_FAILED = PREFIX + "ACTION_FTP_DOWNLOAD_ERROR";
    public static final String ACTION_NOTIFY_FTP_DOWNLOAD_ERROR = ACTION_FTP_DOWNLOAD_FAILED;
    public static final String ACTION_FTP_DOWNLOAD_COMPLETED = PREFIX + "ACTION_FTP_DOWNLOAD_SUCCESS";
    public static final String ACTION_FTP_DOWNLOAD_SUCCESS = ACTION_FTP_DOWNLOAD_COMPLETED;
    public static final String ACTION_NOTIFY_FTP_DOWNLOAD_SUCCESS = ACTION_FTP_DOWNLOAD_COMPLETED;
    /** A failed Wi-Fi or FTP connection, with its retry extras. */
    public static final String ACTION_WIFI_CONNECT_RESULT = PREFIX + "ACTION_WIFI_CONNECT_RESULT";
    /**
     * The Wi-Fi error and the FTP failure arrive under one action, so a receiver must tell them
     * apart by the extras.
     */
    public static final String ACTION_WIFI_CONNECTION_ERROR = ACTION_WIFI_CONNECT_RESULT;
    public static final String ACTION_FTP_CONNECTION_FAILED = ACTION_WIFI_CONNECT_RESULT;

    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

    /**
     * LOG_DIR and LOG_PATH name the same folder while the two file names differ, so both log files
     * would sit side by side there.
     */
    public static final String LOG_DIR = "keepfit_log";
    public static final String LOG_FILE_NAME = "sdk.log";
    public static final String LOG_PATH = "keepfit_log";
    public static final String LOG_NAME = "debug.log";
    public static final String DOWNLOAD_DIR = "download";
    public static final String OTA_DIR_NAME = "ota";
    public static final String OTA_FILE_SUFFIX = ".bin";

    /**
     * These are public and non-final, so any code can change them after class load; each starts
     * from the constant it copies.
     */
    public static String sdkLogPath = LOG_DIR;
    public static String sdkLogFileName = LOG_FILE_NAME;
    public static int protocolType = 0;
    public static String packageName = "";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private BleConstants() {
    }

    /**
     * Stores the name as given, without a check; code reading packageName before this call sees
     * the initial value.
     */
    public static void init(String pkg) {
        packageName = pkg;
    }
}
