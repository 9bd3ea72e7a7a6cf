/*
 * Carries five activity values (time, heart rate, steps, calorie and distance) as boxed Integers,
 * and defines no toString.
 */
package com.example.blesdk.bean.sync;

public class SportDataPushBean {
    /**
     * Each field starts at 0 rather than null, so getters on a fresh bean return 0 and unbox
     * without error. A setter given null stores it, and unboxing that getter's result then throws
     * NullPointerException.
     */
    private Integer tActivityTime = 0;
    private Integer tActivityHr = 0;
    private Integer tActivitySteps = 0;
    private Integer tActivityCalorie = 0;
    private Integer tActivityDistance = 0;

    public Integer gettActivityCalorie() {
        return tActivityCalorie;
    }

    public Integer gettActivityDistance() {
        return tActivityDistance;
    }

    public Integer gettActivityHr() {
        return tActivityHr;
    }

    public Integer gettActivitySteps() {
        return tActivitySteps;
    }

    public Integer gettActivityTime() {
        return tActivityTime;
    }

    public void settActivityCalorie( Integer tActivityCalorie ) {
        this.tActivityCalorie = tActivityCalorie;
    }

    public void settActivityDistance( Integer tActivityDistance ) {
        this.tActivityDistance = tActivityDistance;
    }

    public void settActivityHr( Integer tActivityHr ) {
        this.tActivityHr = tActivityHr;
    }

    public void settActivitySteps( Integer tActivitySteps ) {
        this.tActivitySteps = tActivitySteps;
    }

    public void settActivityTime( Integer tActivityTime ) {
        this.tActivityTime = tActivityTime;
    }
}
