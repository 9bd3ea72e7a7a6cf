package com.example.blesdk.bean.sync;

/**
 * One heart-rate sample within a workout, stamped with timeMills; no range is checked on hr.
 */
public class SportHrItemBean {
    private int hr;
    private long timeMills;

    @Override
    public String toString() {
        return "SportHrItemBean{" +
                "timeMills=" + timeMills +
                ", hr=" + hr +
                '}';
    }

    public int getHr ( ) {
        return hr;
    }

    public long getTimeMills ( ) {
        return timeMills;
    }

    public void setHr ( int hr ) {
        this.hr = hr;
    }

    public void setTimeMills ( long timeMills ) {
        this.timeMills = timeMills;
    }
}
