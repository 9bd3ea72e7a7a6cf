/*
 * Holds one blood-oxygen reading as a mutable bean: a long time value, date and hour strings and
 * an int reading. Each field is written and read through its own setter and getter, with no check
 * or conversion.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 血氧数据项
 */

public class BloodOxyItemBean {
    /**
     * Fields left unset keep Java defaults: 0 for the numbers and null for date and hour.
     */
    private long timeMills;
    private String date;
    private String hour;
    private int bloodOxy;

    public int getBloodOxy() {
        return bloodOxy;
    }


    public String getDate() {
        return date;
    }


    public String getHour() {
        return hour;
    }


    public long getTimeMills() {
        return timeMills;
    }


    public void setBloodOxy(int bloodOxy) {
        this.bloodOxy = bloodOxy;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    @Override
    public String toString() {
        // Prints only timeMills and bloodOxy; date and hour are left out of the text.
        return "BloodOxyItemBean{" +
                "timeMills=" + timeMills +
                ", bloodOxy=" + bloodOxy +
                '}';
    }
}
