/*
 * Holds one pace entry with an int paceIndex, a long pace and a boolean isKm, each stored as set.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc:公制 配速
 */

public class MetricPaceItemBean {

    private int paceIndex;
    private long pace;
    /**
     * Read by isKm and written by setKm, so bean-property tools see the name km; it defaults to
     * false.
     */
    private boolean isKm;

    public long getPace() {
        return pace;
    }

    public int getPaceIndex() {
        return paceIndex;
    }

    public boolean isKm() {
        return isKm;
    }

    public void setKm(boolean km) {
        isKm = km;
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
        return "MetricPaceItemBean{" +
                "paceIndex=" + paceIndex +
                ", pace=" + pace +
                ", isKm=" + isKm +
                '}';
    }
}
