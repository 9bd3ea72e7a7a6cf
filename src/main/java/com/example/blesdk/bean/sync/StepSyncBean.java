/*
 * Gathers StepItemBean records for one step sync with date and hour strings, a time, an item
 * count, step, calorie and distance totals, and an activityDataInterval. Only the interval setter
 * enforces a rule. Every other setter stores its value as given, so the totals and itemCount are
 * not computed from items.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class StepSyncBean {
    private String date;
    private String hour;
    private long time;
    private int itemCount;
    private int totalSteps;
    private int totalCalorie;
    private int totalDistance;
    /**
     * Stays null until setItems runs, so getItems can return null.
     */
    private List<StepItemBean> items;
    /**
     * Starts at 60 so a bean whose interval was never set still reports a positive value.
     */
    private int activityDataInterval = 60;

    @Override
    public String toString() {
        // Omits date and hour, so two beans that differ only there print the same.
        return "StepSyncBean{" +
                "time=" + time +
                ", totalSteps=" + totalSteps +
                ", totalCalorie=" + totalCalorie +
                ", totalDistance=" + totalDistance +
                ", itemCount=" + itemCount +
                ", activityDataInterval=" + activityDataInterval +
                ", items=" + items +
                '}';
    }

    public int getActivityDataInterval() {
        return activityDataInterval;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public int getItemCount() {
        return itemCount;
    }

    public List<StepItemBean> getItems() {
        return items;
    }

    public long getTime() {
        return time;
    }

    public int getTotalCalorie() {
        return totalCalorie;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    // Non-positive intervals fall back to the default of 60
    public void setActivityDataInterval( int activityDataInterval ) {
        // For example, 0 or -5 stores 60 while 15 stores 15; positive values have no upper limit.
        this.activityDataInterval = activityDataInterval <= 0 ? 60 : activityDataInterval;
    }

    public void setDate( String date ) {
        this.date = date;
    }

    public void setHour( String hour ) {
        this.hour = hour;
    }

    public void setItemCount( int itemCount ) {
        this.itemCount = itemCount;
    }

    public void setItems( List<StepItemBean> items ) {
        this.items = items;
    }

    public void setTime( long time ) {
        this.time = time;
    }

    public void setTotalCalorie( int totalCalorie ) {
        this.totalCalorie = totalCalorie;
    }

    public void setTotalDistance( int totalDistance ) {
        this.totalDistance = totalDistance;
    }

    public void setTotalSteps( int totalSteps ) {
        this.totalSteps = totalSteps;
    }
}
