/*
 * Holds one blood-sugar entry with a long time value, date and hour strings and a float reading.
 * It defines no toString, so printing it falls back to Object.toString.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 血糖数据项
 */

public class BloodSugarItemBean {
    private long timeMills;
    private String date;
    private String hour;
    /**
     * Stored as a float rather than an int, so fractional readings are kept.
     */
    private float sugar;

    public String getDate() {
        return date;
    }


    public String getHour() {
        return hour;
    }


    public float getSugar() {
        return sugar;
    }


    public long getTimeMills() {
        return timeMills;
    }


    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setSugar(float sugar) {
        this.sugar = sugar;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }
}
