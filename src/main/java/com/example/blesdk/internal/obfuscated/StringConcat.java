package com.example.blesdk.internal.obfuscated;

public final class StringConcat {

    /**
     * Appends the decimal form of value, e.g. ("id=", 7) gives "id=7". A null prefix throws.
     */
    public static String concat(String prefix, int value) {
        StringBuilder sb = new StringBuilder(prefix);
        return sb.append(value).toString();
    }
}
