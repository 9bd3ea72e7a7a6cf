/*
 * Holds a long time value and two ints, batch and hr. Each defaults to 0 and is set without
 * validation, and the class defines no toString.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 心率数据
 */

public class HrPartData {
    private long time;

    private int batch;

    private int hr;

    public int getBatch() {
        return batch;
    }

    public int getHr() {
        return hr;
    }

    public long getTime() {
        return time;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
