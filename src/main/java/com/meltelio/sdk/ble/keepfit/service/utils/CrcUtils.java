package com.meltelio.sdk.ble.keepfit.service.utils;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** CRC-32 running checks over the texts the watch keeps (contacts, e-cards, quick replies). */
public final class CrcUtils {
    private CrcUtils() {
    }

    /** Continues a CRC-32 from crc (-1 starts one) over the text's UTF-8 bytes. */
    public static int calculate(int crc, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int c = crc;
        for (byte b : bytes) {
            c ^= b & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            }
        }
        return c;
    }

    /** Continues a CRC-32 from crc over the low byte of each value. */
    public static long calculate(long crc, long[] values) {
        int c = ~(int) crc;
        for (long value : values) {
            c ^= (int) (value & 0xFF);
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            }
        }
        return values.length == 0 ? crc : ~c & 0xFFFFFFFFL;
    }
}
