/*
 * Holds one pressure reading with its date and hour strings and a millisecond timestamp.
 * PressureSyncBean gathers these into its items list.
 */
package com.example.blesdk.bean.sync;

public class PressureItemBean {
    private String date;
    private String hour;
    private int pressure;
    private long timeMills;

    @Override
    public String toString() {
        // Prints only timeMills and pressure; date and hour are left out, so entries differing
        // only in those print alike.
        return "HeartRateItemBean{" +
                "timeMills=" + timeMills +
                ", hr=" + pressure +
                '}';
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public int getPressure ( ) {
        return pressure;
    }

    public long getTimeMills ( ) {
        return timeMills;
    }

    public void setDate( String date ) {
        this.date = date;
    }

    public void setHour( String hour ) {
        this.hour = hour;
    }

    public void setPressure ( int pressure ) {
        this.pressure = pressure;
    }

    public void setTimeMills ( long timeMills ) {
        this.timeMills = timeMills;
    }
}
