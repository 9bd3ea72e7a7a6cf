/*
 * Integer codes for connection failures, device control actions, errors and ring health record
 * types, plus one mutable static flag. Codes are unique only within their group:
 * CONNECT_FAIL_SERVICE, CONTROL_DEVICE_POWER_OFF and ERROR_DEVICE_FAIL are all 1, so the group
 * must be known to read a value.
 */
package com.example.blesdk.utils;

public class Constants {
    public static final int CONNECT_FAIL_CLOSE = 2;
    public static final int CONNECT_FAIL_CONNECTING = 5;
    public static final int CONNECT_FAIL_EXCEPTION = -1;
    public static final int CONNECT_FAIL_EXIT = 0;
    public static final int CONNECT_FAIL_INFO = 4;
    public static final int CONNECT_FAIL_PERMISSION = 3;
    public static final int CONNECT_FAIL_SERVICE = 1;
    public static final int CONTROL_DEVICE_POWER_OFF = 1;
    public static final int CONTROL_DEVICE_RECOVERY = 2;
    public static final int CONTROL_DEVICE_RESTART = 0;
    public static final int ERROR_DATA = 4;
    public static final int ERROR_DATA_TIME_OUT = 6;
    public static final int ERROR_DEVICE_FAIL = 1;
    public static final int ERROR_DEVICE_UN_CONNECT = 7;
    public static final int ERROR_INFO = 8;
    public static final int ERROR_MESSAGE_FAIL = 2;
    public static final int ERROR_NOT_SUPPORT = 3;
    public static final int ERROR_TIME_OUT = 5;
    /**
     * The only mutable field here: a public static boolean that starts false and is shared by
     * every caller in the process.
     */
    public static boolean isTelinkOTA = false;

    /**
     * Health record type codes are sparse, running from 0 to 21 with gaps, so they are not dense
     * array indices.
     */
    public final class RingHealthType {
        public static final int BLOOD_BP = 4;
        public static final int BLOOD_OXY = 3;
        public static final int BLOOD_SUGAR = 9;
        public static final int HR = 1;
        public static final int HRV = 13;
        public static final int MUSLIM_COUNT = 10;
        public static final int PRESSURE = 8;
        public static final int SLEEP = 21;
        public static final int STEP = 0;
        public static final int TEMPERATURE = 11;
        public static final int TODAY_STEP = 20;

        /**
         * The private constructor prevents instances; being a non-static inner class, it would
         * otherwise also need an enclosing Constants instance.
         */
        private RingHealthType() {
        }
    }
}
