/*
 * Converts vendor codes 1 to 5 into names in two ways that agree on known codes and differ on
 * unknown ones. getVendorName throws for them, while getVendorLabel returns the text "null".
 * indexOf turns the same codes into a 0-based position.
 */
package com.example.blesdk.internal.obfuscated;

public final class VendorType {

    public static String getVendorName(int value) {
        if (value == 1) {
            return "NONE";
        } else if (value == 2) {
            return "PXI";
        } else if (value == 3) {
            return "TELINK";
        } else if (value == 4) {
            return "ZK";
        } else {
            // Only codes outside 1..5 reach here; throw null raises a NullPointerException, so
            // callers must pass a known code.
            if (value != 5) {
                throw null;
            }
            return "NORDIC";
        }
    }

    public static String getVendorLabel(int value) {
        if (value == 1) {
            return "NONE";
        } else if (value == 2) {
            return "PXI";
        } else if (value == 3) {
            return "TELINK";
        } else if (value == 4) {
            return "ZK";
        } else {
            // Unknown codes return the string "null", so callers can print the result without a
            // null check.
            return value == 5 ? "NORDIC" : "null";
        }
    }

    /**
     * Position of a platform value in NONE, PXI, TELINK, ZK, NORDIC: 1..5 give 0..4, anything else
     * gives -1.
     */
    public static int indexOf(int value) {
        return value >= 1 && value <= 5 ? value - 1 : -1;
    }
}
