/*
 * Holds one puff count with its date and hour strings and a millisecond timestamp;
 * VaperDetailSyncBean gathers these into items.
 */
package com.example.blesdk.bean.sync;

public class VaperDetailItemBean {
    private String date;
    private String hour;
    private int puffCount;
    private long timeMills;

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public int getPuffCount() {
        return puffCount;
    }

    public long getTimeMills() {
        return timeMills;
    }

    public void setDate( String date ) {
        this.date = date;
    }

    public void setHour( String hour ) {
        this.hour = hour;
    }

    public void setPuffCount( int puffCount ) {
        this.puffCount = puffCount;
    }

    public void setTimeMills( long timeMills ) {
        this.timeMills = timeMills;
    }

    @Override
    public String toString() {
        // Ends with a newline, so a printed list of these puts each entry at the end of its own
        // line, with the next entry's comma separator starting the following line.
        return "timeMills: " + timeMills + " date: " + date + " hour: " + hour + " puffCount: " + puffCount + "\n";
    }
}
