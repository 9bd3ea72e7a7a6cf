package com.example.blesdk.internal.obfuscated;

/**
 * Simple callback for int results.
 */
public interface IntValueCallback {

    /**
     * Called when an int value is received.
     *
     * @param value The int value received
     */
    void onValue(int value);
}
