/*
 * Plain holder for a device date and time in six int fields, each zero until set.
 */
package com.example.blesdk.bean.function;

/**
 * 设备时间，year 为相对 2000 年的偏移
 */
public class DateBean {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int min;
    private int second;

    /**
     * A fresh instance prints DateBean{year=0, month=0, day=0, hour=0, min=0, second=0}.
     */
    @Override
    public String toString() {
        return "DateBean{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", hour=" + hour +
                ", min=" + min +
                ", second=" + second +
                '}';
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    /**
     * Setters store any int without checks, so a month of 13 is kept as given.
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
