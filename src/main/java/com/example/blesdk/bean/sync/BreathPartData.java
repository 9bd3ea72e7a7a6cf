/*
 * Pairs a long time value with an int breathTime; both default to 0 and are stored as given, with
 * no range check.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 呼吸数据
 */

public class BreathPartData {
    private long time;
    private int breathTime;

    public int getBreathTime() {
        return breathTime;
    }

    public long getTime() {
        return time;
    }


    public void setBreathTime(int breathTime) {
        this.breathTime = breathTime;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
