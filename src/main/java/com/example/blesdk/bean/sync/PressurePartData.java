/*
 * Holds a pressure int with a long time. Unlike PressureItemBean it has no date or hour strings
 * and defines no toString.
 */
package com.example.blesdk.bean.sync;

public class PressurePartData {
    private int pressure;
    private long time;

    public int getPressure ( ) {
        return pressure;
    }

    public long getTime ( ) {
        return time;
    }

    public void setPressure ( int pressure ) {
        this.pressure = pressure;
    }

    public void setTime ( long time ) {
        this.time = time;
    }
}
