/*
 * Holds one HRV entry: a long time value, date and hour strings, and an int hrv, all stored as set
 * with no checks.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: hrv数据项
 */

public class HrvItemBean {
    private long timeMills;
    private String date;
    private String hour;
    private int hrv;

    public String getDate() {
        return date;
    }


    public String getHour() {
        return hour;
    }


    public int getHrv() {
        return hrv;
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

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }


    @Override
    public String toString() {
        // The output includes timeMills and hrv but leaves out date and hour.
        return "HeartRateItemBean{" +
                "timeMills=" + timeMills +
                ", hrv=" + hrv +
                '}';
    }
}
