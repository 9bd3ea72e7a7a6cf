/*
 * Holds one sleep record as a long time value and two ints, sleepModel and isTemporary, each
 * stored unchanged.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 睡眠数据
 */

public class JLSleepSyncBean {

    private long time;
    private int sleepModel;
    /**
     * Despite the is prefix this is an int, not a boolean, so its accessors are getIsTemporary and
     * setIsTemporary. Any int is accepted, not only 0 or 1.
     */
    private int isTemporary;

    public int getIsTemporary() {
        return isTemporary;
    }

    public int getSleepModel() {
        return sleepModel;
    }

    public long getTime() {
        return time;
    }


    public void setIsTemporary(int isTemporary) {
        this.isTemporary = isTemporary;
    }

    public void setSleepModel(int sleepModel) {
        this.sleepModel = sleepModel;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "SleepJLSyncBean{" +
                "time=" + time +
                ", sleepModel=" + sleepModel +
                ", isTemporary=" + isTemporary +
                '}';
    }
}
