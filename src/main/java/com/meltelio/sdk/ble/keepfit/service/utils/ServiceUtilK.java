package com.meltelio.sdk.ble.keepfit.service.utils;

import java.nio.charset.StandardCharsets;

/** Reads a scan record's advertising structures. */
public final class ServiceUtilK {
    private ServiceUtilK() {
    }

    /** True when the record parses as a run of length-type-value structures (and holds the prefix, if one is given). */
    public static boolean isValidPacket(byte[] scanRecord, byte[] prefix, boolean strict) {
        if (scanRecord == null || scanRecord.length == 0) {
            return false;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0) {
                break;
            }
            if (i + len >= scanRecord.length + (strict ? 0 : 1)) {
                return false;
            }
            i += len + 1;
        }
        if (prefix == null) {
            return true;
        }
        outer:
        for (int s = 0; s + prefix.length <= scanRecord.length; s++) {
            for (int k = 0; k < prefix.length; k++) {
                if (scanRecord[s + k] != prefix[k]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** The complete (0x09) or shortened (0x08) local name, or null. */
    public static String extractName(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + 1 >= scanRecord.length || i + len >= scanRecord.length + 1) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if ((type == 0x09 || type == 0x08) && len > 1) {
                return new String(scanRecord, i + 2, Math.min(len - 1, scanRecord.length - i - 2), StandardCharsets.UTF_8).trim();
            }
            i += len + 1;
        }
        return null;
    }
}
