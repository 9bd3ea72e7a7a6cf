/*
 * Pairs a long time with a float blood-sugar value; both default to zero until set and are stored
 * without checks.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 血糖数据
 */

public class BloodSugarPartData {
    private long time;

    private float sugar;

    public float getSugar() {
        return sugar;
    }

    public long getTime() {
        return time;
    }

    public void setSugar(float sugar) {
        this.sugar = sugar;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
