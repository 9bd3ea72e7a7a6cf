/*
 * Holds one breathing entry: a long time value and an int length named timeLen, both stored as
 * set.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 呼吸数据项
 */

public class BreatheItemBean {
    private long timeMills;
    private int timeLen;

    public int getTimeLen() {
        return timeLen;
    }


    public long getTimeMills() {
        return timeMills;
    }


    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    @Override
    public String toString() {
        // Prints both fields; this item bean has no date or hour fields to show.
        return "BreatheItemBean{" +
                "timeMIlls=" + timeMills +
                ", timeLen=" + timeLen +
                '}';
    }
}
