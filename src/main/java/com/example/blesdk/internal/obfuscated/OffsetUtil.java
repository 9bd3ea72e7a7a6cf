/*
 * Subtracts one from a value; zero is rejected by throw null, which raises a NullPointerException.
 */
package com.example.blesdk.internal.obfuscated;

public final class OffsetUtil {

    public static int decrement(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }
}
