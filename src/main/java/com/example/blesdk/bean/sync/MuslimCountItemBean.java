/*
 * Holds one count entry: an int count with date and hour strings and a long timestamp. The setters
 * store any value as given, null strings included.
 */
package com.example.blesdk.bean.sync;

public class MuslimCountItemBean {
    private int count;
    private String date;
    private String hour;
    private long timeMills;

    public int getCount() {
        return count;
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

    public void setCount(int count) {
        this.count = count;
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
        // Leaves timeMills out, so entries with equal hour, count and date print the same even
        // when their timestamps differ.
        return "hour " + hour + " count " + count + " date " + date;
    }
}
