package com.meltelio.sdk.ble.keepfit.service.utils;

/** Hex text to numbers. */
public final class HexParser {
    private HexParser() {
    }

    public static int toInt(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }
}
