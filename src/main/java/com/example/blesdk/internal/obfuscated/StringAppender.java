/*
 * Appends param and then symbol to the caller's builder, e.g. "a", 5 and ',' give "a5,".
 */
package com.example.blesdk.internal.obfuscated;

public final class StringAppender {
    public static String appendToString(StringBuilder stringBuilder, int param, char symbol) {
        return stringBuilder.append(param).append(symbol).toString();
    }
}
