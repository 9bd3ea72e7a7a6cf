/*
 * Holds one heart-rate entry: a long time value, date and hour strings, and an int named hr, each
 * stored unchanged.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 心率数据项
 */

public class HeartRateItemBean {
    private long timeMills;
    private String date;
    private String hour;
    private int hr;

    public String getDate() {
        return date;
    }


    public String getHour() {
        return hour;
    }


    public int getHr() {
        return hr;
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

    public void setHr(int hr) {
        this.hr = hr;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }


    @Override
    public String toString() {
        // Prints timeMills and hr only; date and hour are not included.
        return "HeartRateItemBean{" +
                "timeMills=" + timeMills +
                ", hr=" + hr +
                '}';
    }
}
