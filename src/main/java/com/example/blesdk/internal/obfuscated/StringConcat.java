package com.example.blesdk.internal.obfuscated;

public final class StringConcat {

    /**
     * Appends the decimal form of value, e.g. ("id=", 7) gives "id=7". A null str throws.
     */
    public static String concat(String str, int value) {
        StringBuilder sb = new StringBuilder(str);
        return sb.append(value).toString();
    }
}
