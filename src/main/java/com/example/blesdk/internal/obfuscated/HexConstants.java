/*
 * Holds a shared table of uppercase hexadecimal digit characters, where index i gives the digit
 * for the value i from 0 to 15. It also holds Descriptor, an immutable record of a label with
 * start, end and step integers.
 */
package com.example.blesdk.internal.obfuscated;

/**
 * 十六进制字符表
 */
public final class HexConstants {

    public static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static final class Descriptor {

        public final String label;

        public final int start;

        public final int end;

        public final int step;

        public Descriptor(String label, int start, int end, int step) {
            this.label = label;
            this.start = start;
            this.end = end;
            this.step = step;
        }
    }
}
