/*
 * Holds one step frequency value with an int timeMin; SportItemBean keeps a list of these in
 * stepFrequencyItems. Unlike SportHrItemBean, whose time is a long in milliseconds, the time here
 * is an int.
 */
package com.example.blesdk.bean.sync;

public class StepFrequencyItemBean {
    private int stepFrequency;
    private int timeMin;

    @Override
    public String toString() {
        return "StepFrequencyItemBean{" +
                "timeMin=" + timeMin +
                ", stepFrequency=" + stepFrequency +
                '}';
    }

    public int getStepFrequency( ) {
        return stepFrequency;
    }

    public int getTimeMin( ) {
        return timeMin;
    }

    public void setStepFrequency( int stepFrequency ) {
        this.stepFrequency = stepFrequency;
    }

    public void setTimeMin( int timeMin ) {
        this.timeMin = timeMin;
    }
}
