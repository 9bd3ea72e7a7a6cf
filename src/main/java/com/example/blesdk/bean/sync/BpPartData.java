/*
 * Pairs a long time with two int values, sp and dp, and checks no relation between them. Its
 * toString prints all three.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: BP数据
 */

public class BpPartData {
    private long time;

    /**
     * Defaults to 0, as dp does, until its setter runs.
     */
    private int sp;

    private int dp;

    public int getDp() {
        return dp;
    }

    public int getSp() {
        return sp;
    }

    public long getTime() {
        return time;
    }

    public void setDp(int dp) {
        this.dp = dp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BpPartData{" +
                "time=" + time +
                ", sp=" + sp +
                ", dp=" + dp +
                '}';
    }
}
