/*
 * Holds one step record: a long time value, the ints steps, calorie and distance, and date and
 * hour strings. Each is stored as set, with no conversion or summing.
 */
package com.example.blesdk.bean.sync;

/**
 * @desc: 计步数据
 */

public class JLStepSyncBean {

    private long time;

    private int steps;

    private int calorie;

    private int distance;
    /**
     * Plain strings with no format check; both date and hour stay null until set.
     */
    private String date;
    private String hour;

    public int getCalorie() {
        return calorie;
    }

    public String getDate() {
        return date;
    }

    public int getDistance() {
        return distance;
    }

    public String getHour() {
        return hour;
    }

    public int getSteps() {
        return steps;
    }


    public long getTime() {
        return time;
    }


    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // The output labels steps, calorie and distance as totalSteps, totalCalorie and
        // totalDistance, and it leaves out date and hour.
        return "StepSyncBean{" +
                "time=" + time +
                ", totalSteps=" + steps +
                ", totalCalorie=" + calorie +
                ", totalDistance=" + distance +
                '}';
    }
}
