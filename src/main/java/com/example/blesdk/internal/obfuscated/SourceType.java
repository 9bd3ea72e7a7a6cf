/*
 * Maps source codes 1 to 4 to their names; every other code, including 0 and negatives, yields the
 * text "null".
 */
package com.example.blesdk.internal.obfuscated;

public final class SourceType {

    public static String getSourceName(int value) {
        if (value == 1) {
            return "RW";
        } else if (value == 2) {
            return "PXI";
        } else if (value == 3) {
            return "TELINK";
        } else {
            return value == 4 ? "EXTERNAL" : "null";
        }
    }
}
