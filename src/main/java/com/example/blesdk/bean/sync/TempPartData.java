/*
 * Holds a temp int with a long time, the same shape as PressurePartData, and defines no toString.
 */
package com.example.blesdk.bean.sync;

public class TempPartData {
    private int temp;
    private long time;

    public int getTemp ( ) {
        return temp;
    }

    public long getTime ( ) {
        return time;
    }

    public void setTemp ( int temp ) {
        this.temp = temp;
    }

    public void setTime ( long time ) {
        this.time = time;
    }
}
