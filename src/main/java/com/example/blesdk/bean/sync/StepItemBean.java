/*
 * Holds one step record: a long timestamp, an int index and step, calorie and distance counts.
 * StepSyncBean keeps a list of these. Each carries both a timestamp and an index, and nothing here
 * derives one from the other.
 */
package com.example.blesdk.bean.sync;

public class StepItemBean {
    /**
     * Stored next to index with no computation between them. StepPartData carries the same counts
     * with an index but no timestamp.
     */
    private long timestamp;
    private int index;
    private int steps;
    private int calorie;
    private int distance;

    @Override
    public String toString() {
        return "StepItemBean{" +
                "timestamp=" + timestamp +
                ", index=" + index +
                ", steps=" + steps +
                ", calorie=" + calorie +
                ", distance=" + distance +
                '}';
    }

    public int getCalorie ( ) {
        return calorie;
    }
    public int getDistance ( ) {
        return distance;
    }
    public int getIndex ( ) {
        return index;
    }
    public int getSteps ( ) {
        return steps;
    }
    public long getTimestamp ( ) {
        return timestamp;
    }
    public void setCalorie ( int calorie ) {
        this.calorie = calorie;
    }
    public void setDistance ( int distance ) {
        this.distance = distance;
    }
    public void setIndex ( int index ) {
        this.index = index;
    }
    public void setSteps ( int steps ) {
        this.steps = steps;
    }
    public void setTimestamp ( long timestamp ) {
        this.timestamp = timestamp;
    }
}
