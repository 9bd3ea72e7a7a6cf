/*
 * Holds one pace entry with an int paceIndex, a long pace and a boolean isMi, all stored as set.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc:Imperial 配速
 */

public class ImperialPaceItemBean {

    private int paceIndex;
    private long pace;
    /**
     * Read by isMi and written by setMi, so bean-property tools see the name mi; it defaults to
     * false.
     */
    private boolean isMi;

    public long getPace() {
        return pace;
    }

    public int getPaceIndex() {
        return paceIndex;
    }

    public boolean isMi() {
        return isMi;
    }

    public void setMi(boolean mi) {
        isMi = mi;
    }

    public void setPace(long pace) {
        this.pace = pace;
    }

    public void setPaceIndex(int paceIndex) {
        this.paceIndex = paceIndex;
    }

    @Override
    public String toString() {
        // Prints all three fields.
        return "ImperialPaceItemBean{" +
                "paceIndex=" + paceIndex +
                ", pace=" + pace +
                ", isMi=" + isMi +
                '}';
    }
}
