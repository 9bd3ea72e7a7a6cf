/*
 * Holds two unrelated values, a boolean default-open flag and an int open code, starting at false
 * and 0, each set and read on its own.
 */
package com.example.blesdk.bean.function;

public class VideoHidBean {
    private boolean isDefaultOpen = false;
    private int hidOpen = 0;

    public int getHidOpen() {
        return hidOpen;
    }

    public boolean isDefaultOpen() {
        return isDefaultOpen;
    }

    public void setDefaultOpen(boolean defaultOpen) {
        isDefaultOpen = defaultOpen;
    }

    public void setHidOpen(int hidOpen) {
        this.hidOpen = hidOpen;
    }
}
