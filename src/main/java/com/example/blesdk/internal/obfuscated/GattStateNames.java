/*
 * Maps connection-state codes 1 to 12 to their upper-case names; any other code returns the
 * four-letter text "null", never a null reference.
 */
package com.example.blesdk.internal.obfuscated;

public final class GattStateNames {

    public static String getStateName(int value) {
        if (value == 1) {
            return "IDLE";
        } else if (value == 2) {
            return "WAITING_GATT_RELEASE";
        } else if (value == 3) {
            return "CONNECTING";
        } else if (value == 4) {
            return "WAITING_SERVICE_DISCOVERY";
        } else if (value == 5) {
            return "DISCOVERING_SERVICES";
        } else if (value == 6) {
            return "ENABLING_NOTIFY";
        } else if (value == 7) {
            return "REFRESHING_GATT_CACHE";
        } else if (value == 8) {
            return "REQUESTING_MTU";
        } else if (value == 9) {
            return "STARTING_RW_COMMANDS";
        } else if (value == 10) {
            return "READY";
        } else if (value == 11) {
            return "DISCONNECTING";
        } else {
            // Code 12 is the last mapped value, so 0, 13 or a negative code all fall through to
            // "null".
            return value == 12 ? "FAILED" : "null";
        }
    }
}
