/*
 * Holds one body-temperature entry: a long time value, date and hour strings, and the temperature
 * as an int, all stored and returned unchanged.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 体温数据项
 */

public class BodyTempItemBean {
    private long timeMills;
    private String date;
    private String hour;
    /**
     * Because temp is an int it holds whole numbers only, so a fractional value cannot be stored
     * here.
     */
    private int temp;

    public String getDate() {
        return date;
    }


    public String getHour() {
        return hour;
    }


    public int getTemp() {
        return temp;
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

    public void setTemp(int temp) {
        this.temp = temp;
    }


    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    @Override
    public String toString() {
        // Prints timeMills and temp; date and hour are omitted.
        return "BodyTempItemBean{" +
                "timeMills=" + timeMills +
                ", temp=" + temp +
                '}';
    }
}
