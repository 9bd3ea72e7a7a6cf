/*
 * Pairs a long time value with an int named bo; each defaults to 0 and is set without checks.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 血氧数据
 */

public class BoPartData {
    private long time;
    private int bo;

    public int getBo() {
        return bo;
    }

    public long getTime() {
        return time;
    }


    public void setBo(int bo) {
        this.bo = bo;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
